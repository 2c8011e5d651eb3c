/*
 * Decodes a JSON object into a DynamicAttributeModifierAction, which is allowed only in the ACTIVE
 * placement. Each field is read through JsonAccess using the context's source, path and report.
 * When a value is bad, the problem is reported and a fallback is used, so decode always returns a
 * present Optional. Rules that span fields are checked after the single reads. The counter id must
 * be given exactly when source is counter, minimum may not exceed maximum, the attribute must be
 * registered, and health_percent may not modify max health.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.AttributeOperation;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.DynamicAttributeModifierAction;
import com.belmeza.talenteditor.domain.DynamicAttributeSource;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class DynamicAttributeModifierActionDecoder implements ActionDecoder {
    /**
     * These are the only keys the object may hold; knownKeys gets this set so any other key can be
     * reported.
     */
    private static final Set<String> FIELDS = Set.of(
            "type", "attribute", "source", "counter", "base", "scale", "minimum", "maximum",
            "operation", "modifierKey", "showInDescription");

    @Override
    public ResourceLocation id() {
        return DynamicAttributeModifierAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.ACTIVE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        ResourceLocation attribute = JsonAccess.requiredId(json, "attribute", "minecraft:generic.attack_damage", true,
                context.source(), context.path(), context.report());
        String sourceName = JsonAccess.string(json, "source", "counter", false, context.source(),
                context.path(), context.report());
        // When parse yields empty, the name is reported and COUNTER is used, so the counter rules
        // below still apply. For example, "mana" with no counter key also raises
        // DYNAMIC_COUNTER_REQUIRED.
        DynamicAttributeSource source = DynamicAttributeSource.parse(sourceName).orElseGet(() -> {
            context.report().error("INVALID_DYNAMIC_ATTRIBUTE_SOURCE", context.source(),
                    JsonAccess.child(context.path(), "source"),
                    "Expected counter, health_percent, or hunger_percent");
            return DynamicAttributeSource.COUNTER;
        });
        // counter is read only when the key exists and stays null otherwise, so the check below
        // can tell an absent counter from a present one.
        ResourceLocation counter = json.has("counter") ? JsonAccess.requiredId(json, "counter", "talent_editor:counter",
                true, context.source(), context.path(), context.report()) : null;
        if (source == DynamicAttributeSource.COUNTER && counter == null) {
            context.report().error("DYNAMIC_COUNTER_REQUIRED", context.source(),
                    JsonAccess.child(context.path(), "counter"),
                    "A counter source requires a counter id");
            // A placeholder id lets the action still be built after the error.
            counter = new ResourceLocation("talent_editor", "invalid_counter");
        } else if (source != DynamicAttributeSource.COUNTER && counter != null) {
            context.report().error("DYNAMIC_COUNTER_NOT_ALLOWED", context.source(),
                    JsonAccess.child(context.path(), "counter"),
                    "counter is only available when source is counter");
            // Clearing the counter makes the action carry an empty Optional for sources other than
            // counter.
            counter = null;
        }
        // Every number goes through number(), which bounds it to ±1e12. Defaults are base 0, scale
        // 1, and the full range for minimum and maximum.
        double base = number(json, "base", 0, context);
        double scale = number(json, "scale", 1, context);
        double minimum = number(json, "minimum", -1_000_000_000_000.0D, context);
        double maximum = number(json, "maximum", 1_000_000_000_000.0D, context);
        // An inverted range is reported against the maximum field and collapsed to one point. For
        // example, minimum 5 and maximum 2 become 5..5.
        if (minimum > maximum) {
            context.report().error("DYNAMIC_ATTRIBUTE_RANGE", context.source(),
                    JsonAccess.child(context.path(), "maximum"),
                    "maximum must be greater than or equal to minimum");
            maximum = minimum;
        }
        String operationName = JsonAccess.string(json, "operation", "addition", false,
                context.source(), context.path(), context.report());
        AttributeOperation operation;
        // AttributeOperation.parse rejects an unknown name by throwing IllegalArgumentException.
        // The error is reported and ADDITION is used instead.
        try {
            operation = AttributeOperation.parse(operationName);
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_ATTRIBUTE_OPERATION", context.source(),
                    JsonAccess.child(context.path(), "operation"),
                    "Expected addition, multiply_base, or multiply_total");
            operation = AttributeOperation.ADDITION;
        }
        String modifierKey = JsonAccess.string(json, "modifierKey", context.defaultModifierKey(), false,
                context.source(), context.path(), context.report());
        // matches needs the whole string to fit, so "bonus.speed-1" passes while "Bonus" or an
        // empty key fails. A failure is only reported, and the key is still stored in the action.
        if (!modifierKey.matches("[a-z0-9_.-]{1,160}")) {
            context.report().error("INVALID_MODIFIER_KEY", context.source(),
                    JsonAccess.child(context.path(), "modifierKey"),
                    "modifierKey must use 1-160 lowercase letters, digits, dot, underscore, or dash");
        }
        boolean show = JsonAccess.bool(json, "showInDescription", true,
                context.source(), context.path(), context.report());
        // An unregistered attribute is an error only when no required mods are missing; otherwise
        // it is reported as a warning.
        if (!context.environment().hasAttribute(attribute)) {
            if (context.missingMods().isEmpty()) {
                context.report().error("UNKNOWN_ATTRIBUTE", context.source(),
                        JsonAccess.child(context.path(), "attribute"),
                        "Attribute is not registered in the current server environment: " + attribute);
            } else {
                context.report().warning("ATTRIBUTE_UNAVAILABLE_WITH_MISSING_MOD", context.source(),
                        JsonAccess.child(context.path(), "attribute"),
                        "Attribute is unavailable while required mods are missing: " + attribute);
            }
        }
        // Using health percent to scale max health would make the formula recursive, so that
        // pairing is reported against the action's own path.
        ResourceLocation maxHealth = new ResourceLocation("minecraft", "generic.max_health");
        if (source == DynamicAttributeSource.HEALTH_PERCENT && attribute.equals(maxHealth)) {
            context.report().error("DYNAMIC_ATTRIBUTE_SELF_REFERENCE", context.source(),
                    context.path(),
                    "health_percent cannot modify minecraft:generic.max_health because the formula would be recursive");
        }
        // ofNullable turns the cleared or absent counter into an empty Optional.
        return Optional.of(new DynamicAttributeModifierAction(attribute, source,
                Optional.ofNullable(counter), base, scale, minimum, maximum, operation,
                modifierKey, show));
    }

    /**
     * Shared reader for the four numeric fields: it passes the key's fallback and a fixed ±1e12
     * range to JsonAccess.decimal.
     */
    private static double number(JsonObject json, String key, double fallback,
            ActionDecodeContext context) {
        return JsonAccess.decimal(json, key, fallback, -1_000_000_000_000.0D,
                1_000_000_000_000.0D, context.source(), context.path(), context.report());
    }
}

/*
 * Decodes an attribute modifier that only an ACTIVE placement may hold. It reads the attribute id,
 * amount, operation, modifier key and description flag, and checks the attribute against the
 * server environment. Every check records to the report rather than stopping, so one action can
 * yield several problems while still producing a result.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.AttributeModifierAction;
import com.belmeza.talenteditor.domain.AttributeOperation;
import com.belmeza.talenteditor.domain.CompiledAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class AttributeModifierActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of("type", "attribute", "amount", "operation", "modifierKey", "showInDescription");
    private static final Set<ActionPlacement> PLACEMENTS = Set.of(ActionPlacement.ACTIVE);

    @Override
    public ResourceLocation id() {
        return AttributeModifierAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return PLACEMENTS;
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // Falls back to "minecraft:generic.max_health" when the field cannot be used.
        ResourceLocation attribute = JsonAccess.requiredId(
                json, "attribute", "minecraft:generic.max_health", true, context.source(), context.path(), context.report());
        // Amount defaults to 0 and is limited to plus or minus 1e12.
        double amount = JsonAccess.decimal(json, "amount", 0.0D, -1.0e12D, 1.0e12D, context.source(), context.path(), context.report());
        String operationName = JsonAccess.string(json, "operation", "addition", false, context.source(), context.path(), context.report());
        // Starting at ADDITION means an unparseable operation leaves the modifier as addition
        // after the error is recorded.
        AttributeOperation operation = AttributeOperation.ADDITION;
        try {
            operation = AttributeOperation.parse(operationName);
        } catch (IllegalArgumentException ex) {
            context.report().error("INVALID_ATTRIBUTE_OPERATION", context.source(), JsonAccess.child(context.path(), "operation"), "Expected addition, multiply_base, or multiply_total");
        }
        // Without an explicit key the context builds one from the talent id and this action's
        // path, so each action position gets its own key.
        String modifierKey = JsonAccess.string(json, "modifierKey", context.defaultModifierKey(), false, context.source(), context.path(), context.report());
        // A key such as "My-Key" fails because uppercase is rejected; the error is recorded, but
        // the key is still used in the returned action.
        if (!modifierKey.matches("[a-z0-9_.-]{1,160}")) {
            context.report().error("INVALID_MODIFIER_KEY", context.source(), JsonAccess.child(context.path(), "modifierKey"), "modifierKey must use 1-160 lowercase letters, digits, dot, underscore, or dash");
        }
        boolean show = JsonAccess.bool(json, "showInDescription", true, context.source(), context.path(), context.report());
        // An attribute the environment does not know is a hard error only when no mods are
        // missing; with missing mods it may belong to one of them, so only a warning is raised.
        if (!context.environment().hasAttribute(attribute)) {
            if (context.missingMods().isEmpty()) {
                context.report().error("UNKNOWN_ATTRIBUTE", context.source(), JsonAccess.child(context.path(), "attribute"), "Attribute is not registered in the current server environment: " + attribute);
            } else {
                context.report().warning("ATTRIBUTE_UNAVAILABLE_WITH_MISSING_MOD", context.source(), JsonAccess.child(context.path(), "attribute"), "Attribute is unavailable while required mods are missing: " + attribute);
            }
        }
        // Built even after errors; whether the talent is accepted is left to the report.
        return Optional.of(new AttributeModifierAction(attribute, amount, operation, modifierKey, show));
    }
}

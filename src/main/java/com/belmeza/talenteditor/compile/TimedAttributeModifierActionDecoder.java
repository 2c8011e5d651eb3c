/*
 * Decodes a temporary attribute modifier action, which is accepted only under trigger placement.
 * The attribute is checked against the environment, and the operation and modifier key are parsed
 * with fallbacks. A value expression and an entity selector are then combined into a
 * TimedAttributeModifierAction. Each invalid field is reported and replaced, so a result comes
 * back even when errors exist.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.AttributeOperation;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.TimedAttributeModifierAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class TimedAttributeModifierActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
        "type", "attribute", "expression", "operation", "modifierKey", "durationTicks",
        "target", "radius", "relation", "order", "limit");

    @Override public ResourceLocation id() { return TimedAttributeModifierAction.TYPE; }
    @Override public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER);
    }

    @Override public Optional<? extends CompiledAction> decode(
        ActionDecodeContext context, JsonObject json
    ) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        ResourceLocation attribute = JsonAccess.requiredId(
            json, "attribute", "minecraft:generic.movement_speed", true,
            context.source(), context.path(), context.report());
        if (!context.environment().hasAttribute(attribute)) {
            context.report().error("UNKNOWN_ATTRIBUTE", context.source(),
                JsonAccess.child(context.path(), "attribute"),
                "Attribute is not registered in the current server environment: " + attribute);
        }
        // AttributeOperation.parse throws on an unknown name; the catch reports the error and
        // falls back to ADDITION so that decoding continues.
        AttributeOperation operation;
        try {
            operation = AttributeOperation.parse(JsonAccess.string(
                json, "operation", "addition", false, context.source(),
                context.path(), context.report()));
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_ATTRIBUTE_OPERATION", context.source(),
                JsonAccess.child(context.path(), "operation"),
                "Expected addition, multiply_base, or multiply_total");
            operation = AttributeOperation.ADDITION;
        }
        // The default key comes from the context. A key failing the pattern, such as "Speed Boost"
        // with its capitals and space, is reported and replaced by that same default.
        String modifierKey = JsonAccess.string(
            json, "modifierKey", context.defaultModifierKey(), false, context.source(),
            context.path(), context.report());
        if (!modifierKey.matches("[a-z0-9_.-]{1,160}")) {
            context.report().error("INVALID_MODIFIER_KEY", context.source(),
                JsonAccess.child(context.path(), "modifierKey"),
                "modifierKey must use 1-160 lowercase letters, digits, dot, underscore, or dash");
            modifierKey = context.defaultModifierKey();
        }
        // Duration defaults to 100 ticks, within 1 to 1,728,000.
        int duration = JsonAccess.integer(
            json, "durationTicks", 100, 1, 1_728_000, context.source(), context.path(),
            context.report());
        // The value expression defaults to "0". The selector is built from the same JSON object by
        // EntitySelectorDecoderSupport; target, radius, relation, order and limit appear in FIELDS
        // but are not read in this method.
        return Optional.of(new TimedAttributeModifierAction(
            attribute, ExpressionDecoderSupport.expression(context, json, "expression", "0"),
            operation, modifierKey, duration,
            EntitySelectorDecoderSupport.selector(context, json)));
    }
}

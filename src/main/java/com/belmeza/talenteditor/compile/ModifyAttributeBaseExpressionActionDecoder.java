/*
 * Decodes a JSON action object into a ModifyAttributeBaseExpressionAction. The object names an
 * attribute, a set, add or multiply operation, an expression, lower and upper bounds, and
 * target-selection fields, and the action is offered for TRIGGER and ON_ACQUIRE placements. Each
 * field problem is reported through the context's report and replaced by a default, so decode
 * returns a present action even for an invalid object. The expression and entity selector are read
 * by ExpressionDecoderSupport and EntitySelectorDecoderSupport from the same json.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ModifyAttributeBaseExpressionAction;
import com.belmeza.talenteditor.domain.StateOperation;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class ModifyAttributeBaseExpressionActionDecoder implements ActionDecoder {
    /**
     * Also lists target, radius, relation, order and limit so that knownKeys does not flag them,
     * although this class reads none of them directly.
     */
    private static final Set<String> FIELDS = Set.of(
            "type", "attribute", "operation", "expression", "minimum", "maximum",
            "target", "radius", "relation", "order", "limit");

    @Override
    public ResourceLocation id() {
        return ModifyAttributeBaseExpressionAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ON_ACQUIRE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // The namespace is mandatory, so an attribute without a colon is reported. A missing
        // attribute falls back to the max-health identifier.
        ResourceLocation attribute = JsonAccess.requiredId(json, "attribute",
                "minecraft:generic.max_health", true, context.source(), context.path(), context.report());
        // An unregistered attribute is reported, but the action is still built with that
        // identifier.
        if (!context.environment().hasAttribute(attribute)) {
            context.report().error("UNKNOWN_ATTRIBUTE", context.source(),
                    JsonAccess.child(context.path(), "attribute"),
                    "Attribute is not registered in the current server environment: " + attribute);
        }
        // The operation defaults to "add". A value that StateOperation.parse rejects with
        // IllegalArgumentException is reported and becomes ADD.
        StateOperation operation;
        try {
            operation = StateOperation.parse(JsonAccess.string(json, "operation", "add", false,
                    context.source(), context.path(), context.report()));
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_STATE_OPERATION", context.source(),
                    JsonAccess.child(context.path(), "operation"), "Expected set, add, or multiply");
            operation = StateOperation.ADD;
        }
        // Both bounds accept -1e9..1e9 and, when omitted, default to the two ends of that range.
        double minimum = JsonAccess.decimal(json, "minimum", -1.0E9D,
                -1.0E9D, 1.0E9D, context.source(), context.path(), context.report());
        double maximum = JsonAccess.decimal(json, "maximum", 1.0E9D,
                -1.0E9D, 1.0E9D, context.source(), context.path(), context.report());
        // Inverted bounds are reported and collapsed to one point, e.g. minimum 5 with maximum 2
        // becomes 5..5.
        if (minimum > maximum) {
            context.report().error("ATTRIBUTE_BOUNDS_ORDER", context.source(), context.path(),
                    "minimum must not exceed maximum");
            maximum = minimum;
        }
        // The expression defaults to "0" when absent.
        return Optional.of(new ModifyAttributeBaseExpressionAction(attribute, operation,
                ExpressionDecoderSupport.expression(context, json, "expression", "0"), minimum, maximum,
                EntitySelectorDecoderSupport.selector(context, json)));
    }
}

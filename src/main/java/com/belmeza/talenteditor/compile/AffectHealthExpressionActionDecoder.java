/*
 * Decodes a trigger action that damages or heals entities by an expression result. It reads the
 * operation, a maximum, the expression and the invertNegative flag, and builds the entity selector
 * from the same JSON. A bad operation is reported and replaced by DAMAGE so decoding can go on.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.AffectHealthExpressionAction;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.HealthOperation;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class AffectHealthExpressionActionDecoder implements ActionDecoder {
    /**
     * target, radius, relation, order and limit are not read in this method; they are only
     * accepted here so knownKeys does not flag them.
     */
    private static final Set<String> FIELDS = Set.of("type", "operation", "expression", "maximum",
            "invertNegative", "target", "radius", "relation", "order", "limit");

    @Override public ResourceLocation id() { return AffectHealthExpressionAction.TYPE; }
    @Override public Set<ActionPlacement> supportedPlacements() { return Set.of(ActionPlacement.TRIGGER); }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        HealthOperation operation;
        // The operation string defaults to "damage"; parse throws IllegalArgumentException on
        // other text, which is caught below.
        try {
            operation = HealthOperation.parse(JsonAccess.string(json, "operation", "damage", false,
                    context.source(), context.path(), context.report()));
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_HEALTH_OPERATION", context.source(),
                    JsonAccess.child(context.path(), "operation"), "Expected damage or heal");
            // Falling back to DAMAGE lets the rest of the action decode so further errors still
            // reach the report.
            operation = HealthOperation.DAMAGE;
        }
        // Defaults to 1e9, which is also the upper bound; the lower bound is 0.
        double maximum = JsonAccess.decimal(json, "maximum", 1.0e9D,
                0.0D, 1.0e9D, context.source(), context.path(),
                context.report());
        return Optional.of(new AffectHealthExpressionAction(operation,
                ExpressionDecoderSupport.expression(context, json, "expression", "0"), maximum,
                JsonAccess.bool(json, "invertNegative", false, context.source(), context.path(), context.report()),
                EntitySelectorDecoderSupport.selector(context, json)));
    }
}

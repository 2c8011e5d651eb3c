/*
 * Decodes a JSON damage action whose amount is an expression into a ModifyDamageExpressionAction,
 * offered only for TRIGGER placement. Here the amount is not a number but an expression, read by
 * ExpressionDecoderSupport with the default "0" whatever the operation. For that reason no
 * multiplier range check is made. Field problems are reported and defaulted, so decode always
 * returns a present action.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.DamageOperation;
import com.belmeza.talenteditor.domain.ModifyDamageExpressionAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class ModifyDamageExpressionActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
            "type", "operation", "expression", "minimum", "maximum");

    @Override
    public ResourceLocation id() {
        return ModifyDamageExpressionAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // The operation defaults to "add". A value that DamageOperation.parse rejects is reported
        // and replaced by ADD.
        DamageOperation operation;
        try {
            operation = DamageOperation.parse(JsonAccess.string(json, "operation", "add", false,
                    context.source(), context.path(), context.report()));
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_DAMAGE_OPERATION", context.source(),
                    JsonAccess.child(context.path(), "operation"), "Expected add or multiply");
            operation = DamageOperation.ADD;
        }
        // Both bounds accept 0..1e9, and when omitted they default to the two ends of that range.
        double minimum = JsonAccess.decimal(json, "minimum", 0.0D, 0.0D, 1.0E9D,
                context.source(), context.path(), context.report());
        double maximum = JsonAccess.decimal(json, "maximum", 1.0E9D, 0.0D, 1.0E9D,
                context.source(), context.path(), context.report());
        // Inverted bounds are reported and collapsed so that maximum equals minimum, e.g. 8 and 4
        // become 8..8.
        if (minimum > maximum) {
            context.report().error("DAMAGE_BOUNDS_ORDER", context.source(), context.path(),
                    "minimum must not exceed maximum");
            maximum = minimum;
        }
        return Optional.of(new ModifyDamageExpressionAction(operation,
                ExpressionDecoderSupport.expression(context, json, "expression", "0"), minimum, maximum));
    }
}

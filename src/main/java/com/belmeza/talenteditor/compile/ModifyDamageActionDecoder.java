/*
 * Decodes a JSON damage action with a fixed numeric amount into a ModifyDamageAction, offered only
 * for TRIGGER placement. The operation is read first because it decides the amount's default and
 * an extra range check. The non-negative bounds are then read and ordered.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.DamageOperation;
import com.belmeza.talenteditor.domain.ModifyDamageAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class ModifyDamageActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
            "type", "operation", "amount", "minimum", "maximum");

    @Override
    public ResourceLocation id() {
        return ModifyDamageAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // The operation defaults to "add". A value that DamageOperation.parse rejects with
        // IllegalArgumentException is reported and becomes ADD.
        String rawOperation = JsonAccess.string(json, "operation", "add", false,
                context.source(), context.path(), context.report());
        DamageOperation operation;
        try {
            operation = DamageOperation.parse(rawOperation);
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_DAMAGE_OPERATION", context.source(),
                    JsonAccess.child(context.path(), "operation"), "Expected add or multiply");
            operation = DamageOperation.ADD;
        }
        // The default amount depends on the operation already chosen: 1 for MULTIPLY and 0
        // otherwise.
        double amount = JsonAccess.decimal(json, "amount",
                operation == DamageOperation.MULTIPLY ? 1.0D : 0.0D, -1.0E9D, 1.0E9D,
                context.source(), context.path(), context.report());
        // Multipliers must also fall within 0..1000, on top of decimal's -1e9..1e9 check. For
        // example, -2 passes decimal but fails here and is replaced by 1. An amount that decimal
        // already replaced with its fallback of 1 passes.
        if (operation == DamageOperation.MULTIPLY && (amount < 0.0D || amount > 1000.0D)) {
            context.report().error("DAMAGE_MULTIPLIER_RANGE", context.source(),
                    JsonAccess.child(context.path(), "amount"), "Damage multiplier must be in range 0..1000");
            amount = 1.0D;
        }
        // Both bounds accept 0..1e9, and when omitted they default to the two ends of that range.
        double minimum = JsonAccess.decimal(json, "minimum", 0.0D, 0.0D, 1.0E9D,
                context.source(), context.path(), context.report());
        double maximum = JsonAccess.decimal(json, "maximum", 1.0E9D, 0.0D, 1.0E9D,
                context.source(), context.path(), context.report());
        // Inverted bounds are reported and collapsed, e.g. minimum 50 with maximum 20 becomes
        // 50..50.
        if (minimum > maximum) {
            context.report().error("DAMAGE_BOUNDS_ORDER", context.source(), context.path(),
                    "minimum must not exceed maximum");
            maximum = minimum;
        }
        return Optional.of(new ModifyDamageAction(operation, amount, minimum, maximum));
    }
}

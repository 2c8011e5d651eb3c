/*
 * Turns one action's JSON object into a ModifyNumericStateAction. It can be placed at trigger,
 * acquire, synthesize or remove. The state id, operation and ordered bounds are checked here. The
 * value comes from an expression decoded by ExpressionDecoderSupport. The targeting is built by
 * EntitySelectorDecoderSupport from the same JSON object. Invalid input is reported and replaced
 * with a fallback, so the method always returns an action.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ModifyNumericStateAction;
import com.belmeza.talenteditor.domain.StateOperation;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class ModifyNumericStateActionDecoder implements ActionDecoder {
    /**
     * Accepts target, radius, relation, order and limit although decode reads none of them
     * directly. Only the selector helper receives the whole object.
     */
    private static final Set<String> FIELDS = Set.of(
            "type",
            "state",
            "operation",
            "expression",
            "minimum",
            "maximum",
            "target",
            "radius",
            "relation",
            "order",
            "limit");

    @Override
    public ResourceLocation id() {
        return ModifyNumericStateAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(
                ActionPlacement.TRIGGER,
                ActionPlacement.ON_ACQUIRE,
                ActionPlacement.ON_SYNTHESIZE,
                ActionPlacement.ON_REMOVE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(
            final ActionDecodeContext context,
            final JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // When the state id is absent, talent_editor:value is passed as the default.
        final ResourceLocation state = JsonAccess.requiredId(
                json,
                "state",
                "talent_editor:value",
                true,
                context.source(),
                context.path(),
                context.report());
        StateOperation operation;
        // Accepts set, add or multiply. A rejected string is reported and falls back to ADD.
        try {
            operation = StateOperation.parse(JsonAccess.string(
                    json,
                    "operation",
                    "add",
                    false,
                    context.source(),
                    context.path(),
                    context.report()));
        } catch (final IllegalArgumentException exception) {
            context.report().error(
                    "INVALID_STATE_OPERATION",
                    context.source(),
                    JsonAccess.child(context.path(), "operation"),
                    "Expected set, add, or multiply");
            operation = StateOperation.ADD;
        }

        // The bounds allow ±1e12, a thousand times wider than the attribute decoder's range. The
        // defaults sit at those edges. Unlike the attribute decoder, multiply gets no extra range
        // check here.
        final double minimum = JsonAccess.decimal(
                json,
                "minimum",
                -1_000_000_000_000.0D,
                -1_000_000_000_000.0D,
                1_000_000_000_000.0D,
                context.source(),
                context.path(),
                context.report());
        double maximum = JsonAccess.decimal(
                json,
                "maximum",
                1_000_000_000_000.0D,
                -1_000_000_000_000.0D,
                1_000_000_000_000.0D,
                context.source(),
                context.path(),
                context.report());
        // Only maximum can change, so minimum stays final. For example, minimum 10 and maximum 3
        // give the bounds 10..10.
        if (minimum > maximum) {
            context.report().error(
                    "STATE_BOUNDS_ORDER",
                    context.source(),
                    context.path(),
                    "minimum must not exceed maximum");
            maximum = minimum;
        }
        // The expression defaults to "1" whatever the operation. With set or add that default is
        // not neutral.
        return Optional.of(new ModifyNumericStateAction(
                state,
                operation,
                ExpressionDecoderSupport.expression(context, json, "expression", "1"),
                minimum,
                maximum,
                EntitySelectorDecoderSupport.selector(context, json)));
    }
}

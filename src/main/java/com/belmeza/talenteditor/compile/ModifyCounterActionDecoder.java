/*
 * Decodes a JSON counter action into a ModifyCounterAction, accepted in the TRIGGER, ON_ACQUIRE,
 * ON_SYNTHESIZE and ON_REMOVE placements. The action holds a counter identifier, a set, add or
 * multiply operation, an expression that defaults to "1", and whole-number bounds. Invalid fields
 * are reported and defaulted, so decode always returns a present action.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ModifyCounterAction;
import com.belmeza.talenteditor.domain.StateOperation;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class ModifyCounterActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
            "type", "counter", "operation", "expression", "minimum", "maximum");

    @Override
    public ResourceLocation id() {
        return ModifyCounterAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ON_ACQUIRE,
                ActionPlacement.ON_SYNTHESIZE, ActionPlacement.ON_REMOVE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // The counter identifier must include a namespace. When it is missing, REQUIRED_FIELD is
        // reported and talent_editor:counter is used.
        ResourceLocation counter = JsonAccess.requiredId(json, "counter",
                "talent_editor:counter", true, context.source(), context.path(), context.report());
        // The operation defaults to "add". A value that StateOperation.parse rejects is reported
        // and replaced by ADD.
        StateOperation operation;
        try {
            operation = StateOperation.parse(JsonAccess.string(json, "operation", "add", false,
                    context.source(), context.path(), context.report()));
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_STATE_OPERATION", context.source(),
                    JsonAccess.child(context.path(), "operation"), "Expected set, add, or multiply");
            operation = StateOperation.ADD;
        }
        // Bounds are longs in 0..1000000000000, read through longInteger, so fractional or
        // exponent forms such as 1e3 are rejected. Omitted bounds default to the two ends of that
        // range.
        long minimum = JsonAccess.longInteger(json, "minimum", 0L,
                0L, 1000000000000L, context.source(), context.path(),
                context.report());
        long maximum = JsonAccess.longInteger(json, "maximum", 1000000000000L,
                0L, 1000000000000L, context.source(), context.path(),
                context.report());
        // Inverted bounds are reported and collapsed, e.g. minimum 10 with maximum 3 becomes
        // 10..10.
        if (minimum > maximum) {
            context.report().error("COUNTER_BOUNDS_ORDER", context.source(), context.path(),
                    "minimum must not exceed maximum");
            maximum = minimum;
        }
        return Optional.of(new ModifyCounterAction(counter, operation,
                ExpressionDecoderSupport.expression(context, json, "expression", "1"), minimum, maximum));
    }
}

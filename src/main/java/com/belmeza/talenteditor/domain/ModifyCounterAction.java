/*
 * Describes a change to a named counter by an expression under a state operation. The long bounds
 * stay within 0..1000000000000.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ModifyCounterAction(ResourceLocation counter, StateOperation operation, NumericExpression expression,
                                  long minimum, long maximum) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "modify_counter");
    public ModifyCounterAction(ResourceLocation counter, StateOperation operation, NumericExpression expression, long minimum, long maximum) {
        counter = Objects.requireNonNull(counter, "counter"); operation = Objects.requireNonNull(operation, "operation"); expression = Objects.requireNonNull(expression, "expression");
        // Only minimum is checked against zero and only maximum against the upper limit. Together
        // with minimum <= maximum, both bounds end up in range: 5..10 passes, while 10..5 and
        // -1..3 fail.
        if (minimum < 0L || maximum > 1_000_000_000_000L || minimum > maximum) throw new IllegalArgumentException("Invalid counter bounds");
        this.counter = counter; this.operation = operation; this.expression = expression; this.minimum = minimum; this.maximum = maximum;
    }
    @Override public ResourceLocation type() { return TYPE; }
}

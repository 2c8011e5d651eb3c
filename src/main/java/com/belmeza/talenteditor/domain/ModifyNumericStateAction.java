/*
 * Describes a change to a named numeric state by an expression under a state operation, with
 * finite bounds and a selector for the entities affected. Every object component must be non-null.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ModifyNumericStateAction(ResourceLocation state, StateOperation operation,
                                       NumericExpression expression,
                                       double minimum, double maximum, EntitySelectorSpec selector) implements CompiledAction {
    /**
     * The type id is modify_state, which is shorter than the class name.
     */
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "modify_state");
    public ModifyNumericStateAction(ResourceLocation state, StateOperation operation, NumericExpression expression,
                                    double minimum, double maximum, EntitySelectorSpec selector) {
        state = Objects.requireNonNull(state, "state"); operation = Objects.requireNonNull(operation, "operation"); expression = Objects.requireNonNull(expression, "expression"); selector = Objects.requireNonNull(selector, "selector");
        // Bounds may be negative or equal. isFinite rejects NaN, which would pass the ordering
        // test.
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum > maximum) throw new IllegalArgumentException("Invalid state bounds");
        this.state = state; this.operation = operation; this.expression = expression; this.minimum = minimum; this.maximum = maximum; this.selector = selector;
    }
    @Override public ResourceLocation type() { return TYPE; }
}

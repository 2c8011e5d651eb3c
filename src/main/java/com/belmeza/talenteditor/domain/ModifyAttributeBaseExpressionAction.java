/*
 * Records an attribute base change driven by a numeric expression. The record holds a state
 * operation, bounds, and an entity selector for whose attribute changes. The constructor rejects
 * null components and bounds that are non-finite or reversed. The expression's value is not
 * checked at construction.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Changes an attribute base value by an evaluated expression, clamped to the given bounds. */
public record ModifyAttributeBaseExpressionAction(ResourceLocation attribute, StateOperation operation,
        NumericExpression expression, double minimum, double maximum, EntitySelectorSpec selector) implements CompiledAction {
    /**
     * Type id under which this action is identified through type().
     */
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "modify_attribute_base_expression");
    public ModifyAttributeBaseExpressionAction(ResourceLocation attribute, StateOperation operation,
                                               NumericExpression expression, double minimum, double maximum,
                                               EntitySelectorSpec selector) {
        attribute = Objects.requireNonNull(attribute, "attribute"); operation = Objects.requireNonNull(operation, "operation"); expression = Objects.requireNonNull(expression, "expression"); selector = Objects.requireNonNull(selector, "selector");
        // Bounds may be negative and may be equal, which pins the result to one value. isFinite
        // rejects NaN, which would pass the ordering test.
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum > maximum) throw new IllegalArgumentException("Invalid attribute bounds");
        this.attribute = attribute; this.operation = operation; this.expression = expression; this.minimum = minimum; this.maximum = maximum; this.selector = selector;
    }
    @Override public ResourceLocation type() { return TYPE; }
}

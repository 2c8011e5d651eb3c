/*
 * Changes damage by a value added or multiplied according to the operation, then clamps it into
 * bounds that lie within 0..1e9. Only null parts and bad bounds are rejected at construction.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ModifyDamageExpressionAction(DamageOperation operation, NumericExpression expression,
                                           double minimum, double maximum) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "modify_damage_expression");
    public ModifyDamageExpressionAction(DamageOperation operation, NumericExpression expression, double minimum, double maximum) {
        operation = Objects.requireNonNull(operation, "operation"); expression = Objects.requireNonNull(expression, "expression");
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum < 0.0D || maximum > 1_000_000_000D || minimum > maximum) throw new IllegalArgumentException("Invalid damage bounds");
        this.operation = operation; this.expression = expression; this.minimum = minimum; this.maximum = maximum;
    }
    /**
     * original and value are used as given. Example: MULTIPLY with original 4 and value 2.5 over
     * [0, 8] gives 10, which is clamped to 8. Any operation other than ADD multiplies.
     */
    public float apply(float original, double value) { double changed = operation == DamageOperation.ADD ? original + value : original * value; return (float) Math.max(minimum, Math.min(maximum, changed)); }
    @Override public ResourceLocation type() { return TYPE; }
}

/*
 * Changes an attribute on living entities within a radius, by adding or multiplying a fixed amount
 * and clamping into [minimum, maximum]. The constructor requires finite numbers, bounds inside
 * ±1e9, an amount suited to the operation and a radius of 0.5..64. apply performs the calculation
 * for one current value.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ModifyEntityAttributeAction(ResourceLocation attribute, DamageOperation operation,
                                          double amount, double minimum, double maximum,
                                          LivingEntityTarget target, double radius) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "modify_entity_attribute");
    public static final double LIMIT = 1_000_000_000D;
    public ModifyEntityAttributeAction(ResourceLocation attribute, DamageOperation operation, double amount, double minimum,
                                       double maximum, LivingEntityTarget target, double radius) {
        attribute = Objects.requireNonNull(attribute, "attribute"); operation = Objects.requireNonNull(operation, "operation"); target = Objects.requireNonNull(target, "target");
        if (!Double.isFinite(amount) || !Double.isFinite(minimum) || !Double.isFinite(maximum) || !Double.isFinite(radius)) throw new IllegalArgumentException("Attribute action numbers must be finite");
        if (minimum < -LIMIT || maximum > LIMIT || minimum > maximum) throw new IllegalArgumentException("Attribute bounds must stay within -1e9..1e9");
        // && binds tighter than ||, so this reads as (ADD and |amount| > 1e9) or (MULTIPLY and
        // amount outside 0..1000).
        if (operation == DamageOperation.ADD && Math.abs(amount) > LIMIT || operation == DamageOperation.MULTIPLY && (amount < 0 || amount > 1000)) throw new IllegalArgumentException("Invalid attribute modification amount");
        if (radius < 0.5D || radius > 64D) throw new IllegalArgumentException("radius must be 0.5..64");
        this.attribute = attribute; this.operation = operation; this.amount = amount; this.minimum = minimum; this.maximum = maximum; this.target = target; this.radius = radius;
    }
    public double apply(double original) {
        // A non-finite current value counts as 0. Before clamping, the result is then amount for
        // ADD or 0 for any other operation.
        double current = Double.isFinite(original) ? original : 0.0D;
        double changed = operation == DamageOperation.ADD ? current + amount : current * amount;
        // Example: MULTIPLY 1.5 with bounds [-10, 30] turns 24 into 36, which is clamped to 30.
        // Unlike damage, negative results are allowed here.
        return Math.max(minimum, Math.min(maximum, changed));
    }
    @Override public ResourceLocation type() { return TYPE; }
}

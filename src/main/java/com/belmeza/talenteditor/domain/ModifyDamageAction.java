/*
 * Changes a damage value by adding or multiplying a fixed amount, then clamps it into [minimum,
 * maximum]. The constructor limits the amount by operation, and apply cleans the incoming value
 * before calculating.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ModifyDamageAction(DamageOperation operation, double amount, double minimum, double maximum) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "modify_damage");
    /**
     * Shared ceiling for the bounds and for ADD amounts in either direction.
     */
    public static final double MAX_DAMAGE = 1_000_000_000D;

    public ModifyDamageAction(DamageOperation operation, double amount, double minimum, double maximum) {
        operation = Objects.requireNonNull(operation, "operation");
        if (!Double.isFinite(amount) || !Double.isFinite(minimum) || !Double.isFinite(maximum)) throw new IllegalArgumentException("Damage values must be finite");
        if (minimum < 0.0D || maximum > MAX_DAMAGE || minimum > maximum) throw new IllegalArgumentException("Damage bounds must satisfy 0 <= minimum <= maximum <= 1e9");
        if (operation == DamageOperation.ADD && (amount < -MAX_DAMAGE || amount > MAX_DAMAGE)) throw new IllegalArgumentException("Add amount must be in range -1e9..1e9");
        // Zero is an allowed multiplier, and it drives any damage down to minimum.
        if (operation == DamageOperation.MULTIPLY && (amount < 0.0D || amount > 1000.0D)) throw new IllegalArgumentException("Multiply amount must be in range 0..1000");
        this.operation = operation; this.amount = amount; this.minimum = minimum; this.maximum = maximum;
    }

    public float apply(float original) {
        // Negative, NaN or infinite input counts as 0, so the ADD result starts from amount alone.
        double base = Float.isFinite(original) ? Math.max(0.0D, original) : 0.0D;
        // Any operation other than ADD is treated as a multiplication.
        double changed = operation == DamageOperation.ADD ? base + amount : base * amount;
        // Example: ADD 5 with bounds [0, 20] turns 18 into 23, which is clamped to 20.
        return (float) Math.max(minimum, Math.min(maximum, changed));
    }
    @Override public ResourceLocation type() { return TYPE; }
}

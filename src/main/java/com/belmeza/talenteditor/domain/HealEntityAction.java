/*
 * Heals living entities chosen by a target and radius. The amount must lie in (0, 1000000] and the
 * radius in 0.5..64.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record HealEntityAction(LivingEntityTarget target, float amount, double radius) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "heal_entity");
    public HealEntityAction {
        target = Objects.requireNonNull(target, "target");
        // isFinite catches NaN, which would pass both range comparisons unnoticed.
        if (!Float.isFinite(amount) || amount <= 0.0F || amount > 1_000_000.0F) throw new IllegalArgumentException("healing amount must be in range (0, 1000000]");
        if (!Double.isFinite(radius) || radius < 0.5D || radius > 64.0D) throw new IllegalArgumentException("radius must be 0.5..64");
    }
    @Override public ResourceLocation type() { return TYPE; }
}

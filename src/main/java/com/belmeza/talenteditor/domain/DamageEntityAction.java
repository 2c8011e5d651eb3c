/*
 * An action that damages living entities chosen by a target selector within a radius; the
 * constructor rejects a null target, an amount outside (0, 1000000] and a radius outside 0.5..64.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record DamageEntityAction(LivingEntityTarget target, float amount, double radius)
        implements CompiledAction {
    public static final ResourceLocation TYPE =
            new ResourceLocation("talent_editor", "damage_entity");

    public DamageEntityAction {
        target = Objects.requireNonNull(target, "target");
        // The amount must be strictly positive, so 0 is rejected, and NaN or infinity fails the
        // finite check.
        if (!Float.isFinite(amount) || amount <= 0F || amount > 1_000_000F) {
            throw new IllegalArgumentException("damage amount must be in range (0, 1000000]");
        }
        if (!Double.isFinite(radius) || radius < 0.5D || radius > 64D) {
            throw new IllegalArgumentException("radius must be 0.5..64");
        }
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
}

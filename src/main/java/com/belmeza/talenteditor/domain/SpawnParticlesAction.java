/*
 * Compiled particle action with anchor and motion strings, count, radius, speed, timing, view
 * distance, cooldown, and start-to-end ranges for alpha, color and size plus a hue shift. No field
 * is null-checked or range-checked in this record.
 */
package com.belmeza.talenteditor.domain;

import net.minecraft.resources.ResourceLocation;

public record SpawnParticlesAction(
        ResourceLocation particle,
        String anchor,
        String motion,
        int count,
        double radius,
        double speed,
        int durationTicks,
        int intervalTicks,
        double viewDistance,
        int cooldownTicks,
        int atTick,
        double alphaFrom,
        double alphaTo,
        int colorFrom,
        int colorTo,
        float hueShiftDegrees,
        double sizeFrom,
        double sizeTo) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "spawn_particles");

    /**
     * Short form that fills the newer fields with fixed defaults: atTick 0, alpha 1.0 to 1.0, both
     * colors -1, hue shift 0 and size 1.0 to 1.0.
     */
    public SpawnParticlesAction(ResourceLocation particle, String anchor, String motion, int count, double radius,
            double speed, int durationTicks, int intervalTicks, double viewDistance, int cooldownTicks) {
        this(particle, anchor, motion, count, radius, speed, durationTicks, intervalTicks, viewDistance,
                cooldownTicks, 0, 1.0, 1.0, -1, -1, 0f, 1.0, 1.0);
    }

    @Override public ResourceLocation type() { return TYPE; }
}

/*
 * Holds the timing, alpha and scale ranges, offset and position mode of a presentation_transform
 * action, and computes how much of its offset applies at a given progress.
 */
package com.belmeza.talenteditor.domain;

import net.minecraft.resources.ResourceLocation;

public record PresentationTransformAction(
        int atTick,
        int durationTicks,
        double alphaFrom,
        double alphaTo,
        double scaleFrom,
        double scaleTo,
        double offsetX,
        double offsetY,
        double offsetZ,
        String positionMode) implements CompiledAction {
    public static final ResourceLocation TYPE =
            new ResourceLocation("talent_editor", "presentation_transform");

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
    public double positionFactor(double progress) {
        return positionFactor(positionMode, progress);
    }

    /**
     * Progress is clamped to 0..1. hold eases in with smoothstep over the first quarter, then
     * stays at 1 (0.125 gives 0.5); any other mode, null included, follows sin(pi t), rising to 1
     * at 0.5 and back to 0.
     */
    public static double positionFactor(String mode, double progress) {
        double t = Math.max(0.0D, Math.min(1.0D, progress));
        if ("hold".equals(mode)) {
            double arrival = Math.min(1.0D, t * 4.0D);
            return arrival * arrival * (3.0D - 2.0D * arrival);
        }

        return Math.sin(Math.PI * t);
    }
}

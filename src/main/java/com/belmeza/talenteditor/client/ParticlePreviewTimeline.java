/*
 * Checks a set of one to eight particle layers and answers whether a given layer emits on a given
 * tick. Each Layer emits one wave of count particles every intervalTicks, starting at tick 0 and
 * ending before its own durationTicks. The timeline lasts as long as its longest layer. The
 * constructor limits the tick-0 waves of all layers together to 128 particles.
 */
package com.belmeza.talenteditor.client;

import java.util.List;

final class ParticlePreviewTimeline {
    private final List<Layer> layers;
    private final int durationTicks;

    ParticlePreviewTimeline(List<Layer> layers) {
        if (layers.isEmpty() || layers.size() > 8) {
            throw new IllegalArgumentException("Preview requires 1–8 particle actions");
        }
        int firstFrameCount = layers.stream().mapToInt(Layer::count).sum();
        if (firstFrameCount > 128) {
            throw new IllegalArgumentException("Combined first wave exceeds 128 particles");
        }
        this.layers = List.copyOf(layers);
        // layers is non-empty here, so the max always exists.
        this.durationTicks = layers.stream().mapToInt(Layer::durationTicks).max().orElse(1);
    }

    int size() {
        return layers.size();
    }

    int durationTicks() {
        return durationTicks;
    }

    /**
     * Recomputes the same sum that the constructor checked against 128.
     */
    int firstWaveCount() {
        return layers.stream().mapToInt(Layer::count).sum();
    }

    boolean emitsAt(int layerIndex, int age) {
        return layers.get(layerIndex).emitsAt(age);
    }

    record Layer(int count, int durationTicks, int intervalTicks) {
        Layer {
            if (count < 1
                    || count > 32
                    || durationTicks < 1
                    || durationTicks > 60
                    || intervalTicks < 1
                    || intervalTicks > 20) {
                throw new IllegalArgumentException("Invalid particle animation bounds");
            }
            // Example: durationTicks 60 and intervalTicks 20 give 1 + 59/20 = 3 waves, at ticks 0,
            // 20 and 40. With count 32 that makes 96 particles, which is within the 256 limit.
            int waves = 1 + (durationTicks - 1) / intervalTicks;
            if (count * waves > 256) {
                throw new IllegalArgumentException("Invalid particle animation bounds");
            }
        }

        /**
         * Example with duration 60 and interval 20: age 40 gives true, and age 60 or age -20 gives
         * false.
         */
        boolean emitsAt(int age) {
            return age >= 0 && age < durationTicks && age % intervalTicks == 0;
        }
    }
}

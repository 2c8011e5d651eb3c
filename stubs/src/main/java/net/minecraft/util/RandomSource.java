// Stand-in for Minecraft's RandomSource: a seeded random source (java.util.Random's generator, as the game's legacy one).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: a source with a random seed. */
    static RandomSource m_216327_() {
        return m_216335_(new Random().nextLong());
    }

    /** create(seed): a source whose sequence is fixed by the seed. */
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public double m_188500_() { return random.nextDouble(); }
            @Override public int m_188503_(int bound) { return random.nextInt(bound); }
            @Override public long m_188505_() { return random.nextLong(); }
            @Override public double m_188583_() { return random.nextGaussian(); }
        };
    }

    double m_188500_();

    int m_188503_(int bound);

    long m_188505_();

    double m_188583_();
}

// Stand-in for Minecraft's ParticleOptions: a particle type with the options of one emission.
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** getType. */
    ParticleType<?> m_6012_();
}

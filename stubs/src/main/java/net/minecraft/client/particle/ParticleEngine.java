// Stand-in for Minecraft's ParticleEngine: creates the client's particles (nothing draws or moves them).
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    /** createParticle: a new particle of the options at the position, with the motion. */
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        return new Particle(x, y, z, xd, yd, zd) {
        };
    }
}

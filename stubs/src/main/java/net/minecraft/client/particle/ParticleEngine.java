// Stand-in for Minecraft's ParticleEngine: creates the client's particles and ticks them until they expire.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    /** createParticle: a new live particle of the options at the position, with the motion. */
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = new Particle(x, y, z, xd, yd, zd) {
        };
        particles.add(particle);
        return particle;
    }

    /** tick: ages every particle and drops the expired ones. */
    public void m_107388_() {
        particles.forEach(Particle::m_5989_);
        particles.removeIf(particle -> !particle.m_107276_());
    }

    /** The live particles, oldest first (stand-in plumbing for reading what was spawned). */
    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }
}

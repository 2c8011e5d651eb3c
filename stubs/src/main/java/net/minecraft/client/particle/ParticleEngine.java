// Stand-in for Minecraft's ParticleEngine: creates the client's particles, noted as events of the client's level (nothing draws or moves them).
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.player.Player;

public class ParticleEngine {
    private final Minecraft minecraft;

    public ParticleEngine(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** createParticle: a new particle of the options at the position, with the motion. */
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.events.add(Player.Received.particle(options, 1, x, y, z));
        }
        return new Particle(x, y, z, xd, yd, zd) {
        };
    }
}

// Stand-in for Minecraft's ClientLevel: the client's copy of the level the player is in, whose particles go to the particle engine.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true, registryAccess);
        this.minecraft = minecraft;
    }

    /** addParticle: created in the client's particle engine (which notes it as the level's event). */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
        minecraft.f_91061_.m_107370_(particle, x, y, z, xd, yd, zd);
    }
}

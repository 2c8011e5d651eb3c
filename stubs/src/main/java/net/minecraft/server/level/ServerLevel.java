// Stand-in for Minecraft's ServerLevel: the server's level, which ticks its entities and sends sounds and particles to players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.m_206579_());
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** tick: advances the game time and ticks every entity in the level. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        m_8809_();
        for (Entity entity : entities()) {
            if (!entity.m_213877_()) {
                entity.m_8119_();
            }
        }
    }

    /** players: the players in this level. */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** playSound: every player but except within the sound's range hears it. */
    @Override
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 0.5D;
        double z = pos.m_123343_() + 0.5D;
        double range = sound.m_215668_(volume);
        for (ServerPlayer player : m_6907_()) {
            if (player != except && player.m_20275_(x, y, z) < range * range) {
                player.f_8906_.m_9829_(new ClientboundSoundPacket(Holder.m_205709_(sound), source, x, y, z, volume,
                        pitch, player.m_217043_().m_188505_()));
            }
        }
    }

    /**
     * sendParticles to one viewer: sent when the viewer is in this level within 32 blocks of the point (512 with
     * longDistance); returns whether it was sent.
     */
    public boolean m_8624_(ServerPlayer viewer, ParticleOptions particle, boolean longDistance, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        BlockPos pos = viewer.m_20183_();
        double ox = pos.m_123341_() + 0.5D - x;
        double oy = pos.m_123342_() + 0.5D - y;
        double oz = pos.m_123343_() + 0.5D - z;
        double distance = longDistance ? 512.0D : 32.0D;
        if (viewer.m_9236_() != this || ox * ox + oy * oy + oz * oz >= distance * distance) {
            return false;
        }
        viewer.f_8906_.deliver(Player.Received.particle(particle, count, x, y, z));
        return true;
    }
}

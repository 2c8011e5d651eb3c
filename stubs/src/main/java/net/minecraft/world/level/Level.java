// Stand-in for Minecraft's Level: a dimension holding entities, with its game time; an empty world of air (no blocks, no simulation).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    /** OVERWORLD. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));

    /** Sounds and particles started in this level, oldest first (stand-in plumbing, read by the launcher and tests). */
    public final List<Player.Received> events = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources = new DamageSources();
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
    }

    /** isClientSide. */
    public boolean m_5776_() {
        return clientSide;
    }

    /** getServer: null on the client. */
    public MinecraftServer m_7654_() {
        return null;
    }

    /** getGameTime. */
    public long m_46467_() {
        return gameTime;
    }

    /** tickTime: advances the game time by one tick. */
    public void m_8809_() {
        gameTime++;
    }

    /** dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** addFreshEntity. */
    public boolean m_7967_(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** Takes a removed entity out of the level (stand-in plumbing for Entity.discard). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The entities in the level, in the order they were added (stand-in plumbing; the game's getAllEntities). */
    public List<Entity> entities() {
        return List.copyOf(entities);
    }

    /** playSound: started at the centre of the block. */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        events.add(Player.Received.sound(sound, source, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D,
                pos.m_123343_() + 0.5D, volume, pitch));
    }

    /** getEntitiesOfClass: the entities of the class whose boxes meet the area and that pass the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(area)) {
                T candidate = type.cast(entity);
                if (filter.test(candidate)) {
                    found.add(candidate);
                }
            }
        }
        return found;
    }

    /** noCollision: the stand-in's world has no blocks or solid entities, so nothing is in the way. */
    public boolean m_45756_(Entity entity, AABB area) {
        return true;
    }

    /** getBlockState: air everywhere. */
    public BlockState m_8055_(BlockPos pos) {
        return Blocks.f_50016_.m_49966_();
    }

    /** addParticle: one particle started here. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        events.add(Player.Received.particle(particle, 1, x, y, z));
    }

    /** registryAccess. */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** damageSources. */
    public DamageSources m_269111_() {
        return damageSources;
    }
}

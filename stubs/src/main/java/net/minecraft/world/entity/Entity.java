// Stand-in for Minecraft's Entity (with Forge's capability and persistent-data parts): identity, position, level, tick count, save data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity {
    /** fallDistance. */
    public float f_19789_;
    /** tickCount: ticks this entity has lived. */
    public int f_19797_;

    private final EntityType<?> type;
    private final Level level;
    private final RandomSource random = RandomSource.m_216327_();
    private UUID uuid;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean noGravity;
    private boolean removed;
    private CompoundTag persistentData;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities;
    private final List<Runnable> capabilityListeners;
    private boolean capabilitiesValid = true;

    /** As Forge does, a new entity posts AttachCapabilitiesEvent and keeps the providers attached to it. */
    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID(random.m_188505_(), random.m_188505_());
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(this);
        MinecraftForge.EVENT_BUS.post(event);
        this.capabilities = new LinkedHashMap<>(event.getCapabilities());
        this.capabilityListeners = new ArrayList<>(event.getListeners());
    }

    /** tick: one game tick of this entity. */
    public void m_8119_() {
        f_19797_++;
    }

    /** getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** setUUID. */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    /** blockPosition: the block the entity's feet are in. */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getX. */
    public double m_20185_() {
        return x;
    }

    /** getY. */
    public double m_20186_() {
        return y;
    }

    /** getZ. */
    public double m_20189_() {
        return z;
    }

    /** setPos. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getBoundingBox: the type's width and height around the position (feet at the bottom centre). */
    public AABB m_20191_() {
        double halfWidth = type.m_20678_() / 2.0D;
        return new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + type.m_20679_(), z + halfWidth);
    }

    /** getServer: the server of the level, null on the client. */
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    /** getBbHeight. */
    public float m_20206_() {
        return type.m_20679_();
    }

    /** isNoGravity. */
    public boolean m_20068_() {
        return noGravity;
    }

    /** setNoGravity. */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** distanceTo. */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** distanceToSqr(x, y, z). */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(entity). */
    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    /** hasPermissions: plain entities have none. */
    public boolean m_20310_(int level) {
        return false;
    }

    /** setDeltaMovement. */
    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    /** teleportTo. */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    /** getType. */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** isAlive. */
    public boolean m_6084_() {
        return !removed;
    }

    /** isAlliedTo: entities are allied through a shared scoreboard team; the stand-in world has no teams. */
    public boolean m_7307_(Entity other) {
        return false;
    }

    /** level. */
    public Level m_9236_() {
        return level;
    }

    /** isRemoved. */
    public boolean m_213877_() {
        return removed;
    }

    /** discard: takes the entity out of its level. */
    public void m_146870_() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    /** damageSources: the level's damage sources. */
    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    /** sendSystemMessage: entities other than players have no one to show it to. */
    public void m_213846_(Component message) {
    }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** isSpectator: no stand-in entity is (players play in survival). */
    public boolean m_5833_() {
        return false;
    }

    /** getArmorSlots: plain entities wear nothing. */
    public Iterable<ItemStack> m_6168_() {
        return List.of();
    }

    /** getRandom. */
    public RandomSource m_217043_() {
        return random;
    }

    /** saveWithoutId: the entity's save data - its own (addAdditionalSaveData) and Forge's ForgeData and ForgeCaps. */
    public CompoundTag m_20240_(CompoundTag tag) {
        m_7380_(tag);
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        tag.m_128365_("ForgeCaps", serializeCaps());
        return tag;
    }

    /** load: reads back what saveWithoutId wrote. */
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", 10)) {
            persistentData = tag.m_128469_("ForgeData");
        }
        if (tag.m_128425_("ForgeCaps", 10)) {
            deserializeCaps(tag.m_128469_("ForgeCaps"));
        }
        m_7378_(tag);
    }

    /** addAdditionalSaveData: plain entities save nothing of their own. */
    protected void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData. */
    protected void m_7378_(CompoundTag tag) {
    }

    /** Forge: NBT a mod may keep on the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** Forge: the first attached provider that has the capability; nothing while the capabilities are invalidated. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        if (!capabilitiesValid) {
            return LazyOptional.empty();
        }
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> result = provider.getCapability(capability, null);
            if (result.resolve().isPresent()) {
                return result;
            }
        }
        return LazyOptional.empty();
    }

    /** Forge: invalidates the capabilities, running the listeners added when they were attached. */
    public void invalidateCaps() {
        capabilitiesValid = false;
        capabilityListeners.forEach(Runnable::run);
    }

    /** Forge: makes the capabilities available again. */
    public void reviveCaps() {
        capabilitiesValid = true;
    }

    /** Forge: the serializable capabilities' NBT by provider id (the "ForgeCaps" part of the entity's save). */
    public CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        capabilities.forEach((id, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable) {
                tag.m_128365_(id.toString(), serializable.serializeNBT());
            }
        });
        return tag;
    }

    /** Forge: loads the serializable capabilities from serializeCaps' NBT (compound payloads, as the providers here use). */
    @SuppressWarnings("unchecked")
    public void deserializeCaps(CompoundTag tag) {
        capabilities.forEach((id, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable && tag.m_128425_(id.toString(), 10)) {
                ((INBTSerializable<CompoundTag>) serializable).deserializeNBT(tag.m_128469_(id.toString()));
            }
        });
    }
}

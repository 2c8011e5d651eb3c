// Stand-in for Minecraft's Player (with Forge's tick and xp events): profile, inventory, experience, abilities, what it was shown.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Player extends LivingEntity {
    /** experienceLevel. */
    public int f_36078_;
    /** totalExperience. */
    public int f_36079_;
    /** experienceProgress: 0..1 towards the next level. */
    public float f_36080_;
    /** inventoryMenu. */
    public InventoryMenu f_36095_;
    /** What reached this player's screen and speakers, oldest first (stand-in plumbing, read by the launcher and tests). */
    public final List<Player.Received> received = new ArrayList<>();

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();

    /** A player of the profile (its UUID and name), standing on the block above pos. */
    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory);
        m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D);
    }

    /** tick, between Forge's PlayerTickEvent START and END; the inventory's stacks get their inventory tick. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        inventory.m_36068_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** addAdditionalSaveData: the inventory, the selected hotbar slot and the experience. */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128347_("XpP", f_36080_);
        tag.m_128405_("XpTotal", f_36079_);
    }

    /** readAdditionalSaveData. */
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36080_ = (float) tag.m_128459_("XpP");
        f_36079_ = tag.m_128451_("XpTotal");
    }

    /** getInventory. */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getAbilities. */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getGameProfile. */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** getFoodData. */
    public FoodData m_36324_() {
        return foodData;
    }

    /** addItem: into the inventory; the stack keeps what did not fit. */
    public boolean m_36356_(ItemStack stack) {
        return inventory.m_36054_(stack);
    }

    /** drop: the item entity of the stack thrown from the player's eyes (the server adds it to the level); null if empty. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        return new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.32D, m_20189_(), stack);
    }

    /** displayClientMessage: shown in chat, or above the hotbar when actionBar is set. */
    public void m_5661_(Component message, boolean actionBar) {
        received.add(new Player.Received(actionBar ? "action_bar" : "chat", message.getString()));
    }

    /** sendSystemMessage: shown in chat. */
    @Override
    public void m_213846_(Component message) {
        received.add(new Player.Received("chat", message.getString()));
    }

    /** isCreative: the stand-in's players play in survival (nothing changes the game mode). */
    public boolean m_7500_() {
        return false;
    }

    /** onUpdateAbilities: tells the client; the stand-in's client simulates no movement, so there is nothing to tell. */
    public void m_6885_() {
    }

    /** giveExperiencePoints: fills the progress bar, gaining (or losing) levels as it fills (or empties). */
    public void m_6756_(int points) {
        f_36080_ += (float) points / m_36323_();
        f_36079_ = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) f_36079_ + points));
        while (f_36080_ < 0.0F) {
            float remainder = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1.0F + remainder / m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            m_6749_(1);
            f_36080_ /= m_36323_();
        }
    }

    /** giveExperienceLevels, after Forge's PlayerXpEvent.LevelChange (which may cancel or change it). */
    public void m_6749_(int levels) {
        PlayerXpEvent.LevelChange event = new PlayerXpEvent.LevelChange(this, levels);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        f_36078_ += event.getLevels();
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0.0F;
            f_36079_ = 0;
        }
    }

    /** getXpNeededForNextLevel. */
    public int m_36323_() {
        if (f_36078_ >= 30) {
            return 112 + (f_36078_ - 30) * 9;
        }
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** One thing the player was shown or played: kind (chat, action_bar, title, subtitle, title_times, sound, particle) and text. */
    public record Received(String kind, String text) {
        /** A sound started at a position. */
        public static Player.Received sound(SoundEvent sound, SoundSource source, double x, double y, double z,
                float volume, float pitch) {
            return new Player.Received("sound", String.format(Locale.ROOT, "%s (%s) at %.1f %.1f %.1f, volume %.2f, pitch %.2f",
                    sound.m_11660_(), source.name().toLowerCase(Locale.ROOT), x, y, z, volume, pitch));
        }

        /** Particles started at a position. */
        public static Player.Received particle(ParticleOptions particle, int count, double x, double y, double z) {
            return new Player.Received("particle", String.format(Locale.ROOT, "%s x%d at %.1f %.1f %.1f",
                    ForgeRegistries.PARTICLE_TYPES.getKey(particle.m_6012_()), count, x, y, z));
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }
}

// Stand-in for Forge's ForgeRegistries: the game registries the mod looks things up in.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.loot.IGlobalLootModifier;

public class ForgeRegistries {
    public static final IForgeRegistry<Attribute> ATTRIBUTES = ForgeRegistry.get(ResourceKey.m_135788_(new ResourceLocation("attribute")));
    public static final IForgeRegistry<Block> BLOCKS = ForgeRegistry.get(ResourceKey.m_135788_(new ResourceLocation("block")));
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = ForgeRegistry.get(Registries.f_256939_);
    public static final IForgeRegistry<Item> ITEMS = ForgeRegistry.get(Registries.f_256913_);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = ForgeRegistry.get(ResourceKey.m_135788_(new ResourceLocation("mob_effect")));
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = ForgeRegistry.get(ResourceKey.m_135788_(new ResourceLocation("particle_type")));
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = ForgeRegistry.get(ResourceKey.m_135788_(new ResourceLocation("sound_event")));

    /**
     * In this stub, Keys holds only the loot modifier serializer key, while Forge's Keys also
     * holds keys for the other registries, such as blocks and items.
     */
    public static class Keys {
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.m_135788_(new ResourceLocation("forge", "global_loot_modifier_serializers"));
    }
}

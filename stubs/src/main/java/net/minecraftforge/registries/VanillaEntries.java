// Stand-in plumbing: the vanilla entries (and tags) each stand-in registry starts with: those the mod names, plus a few common ones.
package net.minecraftforge.registries;

import java.util.List;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

final class VanillaEntries {
    @SuppressWarnings("unchecked")
    static void fill(ForgeRegistry<?> target) {
        ForgeRegistry<Object> registry = (ForgeRegistry<Object>) target;
        switch (registry.name().toString()) {
            case "minecraft:sound_event" -> {
                add(registry, "entity.player.levelup", SoundEvents.f_12275_);
                for (String id : List.of("entity.experience_orb.pickup", "entity.player.attack.strong", "entity.generic.explode",
                        "block.note_block.pling", "block.amethyst_block.chime", "ui.button.click", "ui.toast.challenge_complete")) {
                    add(registry, id, SoundEvent.m_262824_(new ResourceLocation(id)));
                }
            }
            case "minecraft:attribute" -> {
                add(registry, "generic.max_health", Attributes.f_22276_);
                add(registry, "generic.follow_range", Attributes.f_22277_);
                add(registry, "generic.knockback_resistance", Attributes.f_22278_);
                add(registry, "generic.movement_speed", Attributes.f_22279_);
                add(registry, "generic.attack_damage", Attributes.f_22281_);
                add(registry, "generic.attack_knockback", Attributes.f_22282_);
                add(registry, "generic.attack_speed", Attributes.f_22283_);
                add(registry, "generic.armor", Attributes.f_22284_);
                add(registry, "generic.armor_toughness", Attributes.f_22285_);
                add(registry, "generic.luck", Attributes.f_22286_);
            }
            case "minecraft:mob_effect" -> {
                for (String id : List.of("speed", "slowness", "haste", "strength", "jump_boost", "regeneration",
                        "resistance", "fire_resistance", "night_vision", "weakness", "poison", "absorption", "glowing",
                        "luck")) {
                    add(registry, id, new MobEffect());
                }
            }
            case "minecraft:item" -> {
                add(registry, "air", Items.f_41852_);
                for (String id : List.of("stone", "dirt", "cobblestone", "oak_log", "birch_log", "stick",
                        "diamond", "emerald", "iron_ingot", "gold_ingot", "enchanted_book")) {
                    add(registry, id, new Item(new Item.Properties()));
                }
                for (String id : List.of("apple", "bread")) {
                    add(registry, id, new Item(new Item.Properties().edible()));
                }
                for (String id : List.of("iron_sword", "diamond_sword", "iron_pickaxe", "iron_axe")) {
                    // These swords and tools, like the enchanted book above, are plain Items
                    // rather than the game's sword, tool or book classes, so they carry none of
                    // those classes' behaviour.
                    add(registry, id, new Item(new Item.Properties().m_41487_(1)));
                }
                // Each tag below holds only the members named; the game's tag of the same name has
                // more, logs for one holding every wood's logs.
                tag(registry, "logs", "oak_log", "birch_log");
                tag(registry, "swords", "iron_sword", "diamond_sword");
                tag(registry, "tools", "iron_sword", "diamond_sword", "iron_pickaxe", "iron_axe");
            }
            case "minecraft:block" -> {
                add(registry, "air", Blocks.f_50016_);
                for (String id : List.of("stone", "dirt", "grass_block", "cobblestone", "oak_log", "birch_log")) {
                    add(registry, id, new Block());
                }
                tag(registry, "logs", "oak_log", "birch_log");
                tag(registry, "dirt", "dirt", "grass_block");
                tag(registry, "base_stone_overworld", "stone");
            }
            case "minecraft:entity_type" -> {
                add(registry, "player", EntityType.PLAYER);
                add(registry, "item", EntityType.ITEM);
                add(registry, "zombie", EntityType.ZOMBIE);
                add(registry, "skeleton", EntityType.SKELETON);
                add(registry, "creeper", EntityType.CREEPER);
                add(registry, "spider", EntityType.SPIDER);
                add(registry, "cow", EntityType.COW);
                add(registry, "pig", EntityType.PIG);
                tag(registry, "skeletons", "skeleton");
            }
            case "minecraft:particle_type" -> {
                for (String id : List.of("flame", "heart", "happy_villager", "end_rod", "smoke", "crit", "enchant", "note",
                        "portal", "cloud", "totem_of_undying")) {
                    add(registry, id, new SimpleParticleType());
                }
            }
            // Damage types are filled here at start-up like the other registries, whereas in the
            // game they form a data-driven registry loaded from each world's data packs.
            case "minecraft:damage_type" -> {
                for (String id : List.of("generic", "player_attack", "mob_attack", "fall", "in_fire", "on_fire", "lava", "arrow",
                        "magic", "thorns", "explosion")) {
                    add(registry, id, new DamageType());
                }
                tag(registry, "is_fire", "in_fire", "on_fire", "lava");
                tag(registry, "is_fall", "fall");
                tag(registry, "is_projectile", "arrow");
                tag(registry, "is_explosion", "explosion");
            }
            // Any other registry starts empty, unlike the game, where each registry starts with
            // all its vanilla entries.
            default -> {
            }
        }
    }

    private static void add(ForgeRegistry<Object> registry, String id, Object value) {
        registry.register(new ResourceLocation(id), value);
    }

    private static void tag(ForgeRegistry<Object> registry, String tag, String... members) {
        registry.bindTag(new ResourceLocation(tag), List.of(members).stream().map(ResourceLocation::new).toList());
    }
}

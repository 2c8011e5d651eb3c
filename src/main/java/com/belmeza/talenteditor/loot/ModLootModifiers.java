/*
 * Holds the deferred register for global loot modifier codecs under the talent_editor namespace
 * and registers ConfiguredItemLootModifier's codec as configured_items. REGISTER takes effect only
 * once it is registered to an event bus.
 */
package com.belmeza.talenteditor.loot;

import com.mojang.serialization.Codec;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModLootModifiers {
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> REGISTER =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "talent_editor");
    public static final RegistryObject<Codec<ConfiguredItemLootModifier>> CONFIGURED_ITEMS =
            REGISTER.register("configured_items", ConfiguredItemLootModifier.CODEC);

    private ModLootModifiers() {
    }
}

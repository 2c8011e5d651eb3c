/*
 * Registers the mod's creative tab through a deferred register under talent_editor:items.
 */
package com.belmeza.talenteditor.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    /**
     * Holds the same id the tab is registered under below, for code that needs the tab's key.
     */
    public static final ResourceKey<CreativeModeTab> KEY =
            ResourceKey.m_135785_(Registries.f_279569_,
                    new ResourceLocation("talent_editor", "items"));

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "talent_editor");

    /**
     * The icon supplier defers ModItems.TAB_ICON.get() until an icon is built, so that registry
     * object is not read while this class initializes.
     */
    public static final RegistryObject<CreativeModeTab> ITEMS =
            TABS.register("items", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.talent_editor"))
                    .m_257737_(() -> new ItemStack(ModItems.TAB_ICON.get()))
                    .m_257501_((parameters, output) -> {
                    })
                    .m_257652_());

    private ModCreativeTabs() {
    }
}

/*
 * Declares the mod's items through a Forge deferred register: the talent book, the generic
 * configured item, the talent point, and a plain item used as the tab icon.
 */
package com.belmeza.talenteditor.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    /**
     * These ids must match the registration names below, because ConfiguredItem compares
     * definition ids against them to pick the book or point item.
     */
    public static final ResourceLocation TALENT_BOOK_ID =
            new ResourceLocation("talent_editor", "talent_book");
    public static final ResourceLocation TALENT_POINT_ID =
            new ResourceLocation("talent_editor", "talent_point");

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "talent_editor");

    /**
     * Book stacks are capped at 1, the configured and point items at 64.
     */
    public static final RegistryObject<Item> TALENT_BOOK =
            ITEMS.register("talent_book", () -> new TalentBookItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> CONFIGURED_ITEM =
            ITEMS.register("configured_item", () -> new ConfiguredItem(new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> TALENT_POINT =
            ITEMS.register("talent_point", () -> new TalentPointItem(new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> TAB_ICON =
            ITEMS.register("tab_icon", () -> new Item(new Item.Properties()));

    private ModItems() {
    }
}

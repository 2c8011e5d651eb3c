/*
 * Holds the client's copy of the configured-item catalog and uses it to fill the mod's creative
 * tab. A received catalog replaces the contents, marks the tab for a rebuild and tries to rebuild
 * at once. If the client world is not ready yet, the rebuild stays pending until refreshIfNeeded
 * succeeds. Until a catalog arrives, or after clear, the tab shows only the talent book and talent
 * point.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.item.ModCreativeTabs;
import com.belmeza.talenteditor.item.ModItems;
import com.belmeza.talenteditor.network.ConfiguredItemCatalogPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;

public final class ClientCreativeItems {
    private static List<ConfiguredItemCatalogPacket.Entry> items = List.of();
    private static boolean catalogReceived;
    /**
     * Stays true after a failed rebuild, so a later refreshIfNeeded call can retry.
     */
    private static boolean rebuildPending;

    private ClientCreativeItems() {
    }

    public static void accept(ConfiguredItemCatalogPacket packet) {
        items = packet.items();
        catalogReceived = true;
        rebuildPending = true;
        // May do nothing if the player, level or connection is still missing; the pending flag
        // keeps the rebuild queued.
        refreshIfNeeded();
    }

    public static void clear() {
        items = List.of();
        catalogReceived = false;
        rebuildPending = false;
    }

    public static void refreshIfNeeded() {
        if (rebuildPending && rebuildTabs()) rebuildPending = false;
    }

    public static void addTo(BuildCreativeModeTabContentsEvent event) {
        if (!catalogReceived) {
            event.accept(ModItems.TALENT_BOOK);
            event.accept(ModItems.TALENT_POINT);
            return;
        }
        // Once a catalog has arrived, an empty one leaves the tab empty rather than falling back
        // to the defaults.
        for (var entry : items) event.m_246342_(preview(entry));
    }

    static ItemStack preview(ConfiguredItemCatalogPacket.Entry entry) {
        ResourceLocation id = entry.id();
        // The two built-in ids map to their own items, and any other id becomes a configured item;
        // for example, an id equal to TALENT_POINT_ID yields a talent point stack.
        Item item = id.equals(ModItems.TALENT_BOOK_ID)
                ? ModItems.TALENT_BOOK.get()
                : id.equals(ModItems.TALENT_POINT_ID)
                ? ModItems.TALENT_POINT.get()
                : ModItems.CONFIGURED_ITEM.get();
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128359_("TalentEditorDefinition", id.toString());
        stack.m_41784_().m_128379_("TalentEditorGlint", entry.glint());
        // Zero or negative values leave the CustomModelData tag unset.
        if (entry.customModelData() > 0) {
            stack.m_41784_().m_128405_("CustomModelData", entry.customModelData());
        }
        stack.m_41714_(Component.m_237113_(entry.name()));
        if (!entry.lore().isEmpty()) {
            ListTag lore = new ListTag();
            // Each lore line is wrapped as a literal component and stored as its JSON text form,
            // one string tag per line.
            entry.lore().forEach(line -> lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line)))));
            stack.m_41698_("display").m_128365_("Lore", lore);
        }
        return stack;
    }

    private static boolean rebuildTabs() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91403_() == null) return false;
        // The vanilla tab contents are rebuilt first, then the mod's tab is rebuilt explicitly
        // with the same three parameters.
        CreativeModeTabs.m_269226_(
                minecraft.m_91403_().m_247016_(),
                minecraft.f_91074_.m_20310_(2),
                minecraft.f_91073_.m_9598_()
        );
        ((CreativeModeTab) ModCreativeTabs.ITEMS.get()).m_269498_(new CreativeModeTab.ItemDisplayParameters(
                minecraft.m_91403_().m_247016_(),
                minecraft.f_91074_.m_20310_(2),
                minecraft.f_91073_.m_9598_()
        ));
        return true;
    }
}

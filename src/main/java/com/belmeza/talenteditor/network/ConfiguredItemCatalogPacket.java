/*
 * Sends the server's catalog of configured creative items to a client, where handle passes it to
 * ClientCreativeItems. Each item has an id, a display name, lore lines, custom model data and a
 * glint flag. Limits are enforced in the constructors, which also run for decoded packets. The
 * codec writes each entry's fields in one order, and decode mirrors that order.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientCreativeItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ConfiguredItemCatalogPacket(
        long revision,
        List<Entry> items
) {
    /**
     * These constants cap the number of items per catalog, the length of names and lore lines, and
     * the number of lore lines per item. encode and decode use the same constants, so both sides
     * agree on the bounds.
     */
    private static final int MAX_ITEMS = 10_000;
    private static final int MAX_TEXT = 512;
    private static final int MAX_LORE_LINES = 32;

    public ConfiguredItemCatalogPacket {
        if (revision < 0 || items.size() > MAX_ITEMS) {
            throw new IllegalArgumentException("Invalid item catalog");
        }
        items = List.copyOf(items);
    }

    public record Entry(
            ResourceLocation id,
            String name,
            List<String> lore,
            int customModelData,
            boolean glint
    ) {
        public Entry {
            // Rejects nulls, oversize text, more than 32 lore lines, and custom model data outside
            // 0 to 0x00ffffff (16,777,215). Because decode builds entries through this
            // constructor, malformed incoming data fails here too.
            if (id == null || name == null || name.length() > MAX_TEXT || lore == null
                    || lore.size() > MAX_LORE_LINES
                    || lore.stream().anyMatch(line -> line.length() > MAX_TEXT)
                    || customModelData < 0 || customModelData > 0x00ff_ffff) {
                throw new IllegalArgumentException("Invalid creative item entry");
            }
            lore = List.copyOf(lore);
        }
    }

    static void encode(ConfiguredItemCatalogPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130103_(packet.revision());
        buffer.m_130130_(packet.items().size());
        for (Entry item : packet.items()) {
            buffer.m_130085_(item.id());
            buffer.m_130072_(item.name(), MAX_TEXT);
            buffer.m_130130_(item.lore().size());
            item.lore().forEach(line -> buffer.m_130072_(line, MAX_TEXT));
            buffer.m_130130_(item.customModelData());
            buffer.writeBoolean(item.glint());
        }
    }

    static ConfiguredItemCatalogPacket decode(FriendlyByteBuf buffer) {
        long revision = buffer.m_130258_();
        // Counts are bounded before allocation: an item count of 10,001 or a lore count of 33
        // throws before any list is sized.
        int itemCount = boundedCount(buffer.m_130242_(), MAX_ITEMS);
        ArrayList<Entry> items = new ArrayList<>(itemCount);
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
            var id = buffer.m_130281_();
            String name = buffer.m_130136_(MAX_TEXT);
            int loreCount = boundedCount(buffer.m_130242_(), MAX_LORE_LINES);
            ArrayList<String> lore = new ArrayList<>(loreCount);
            for (int lineIndex = 0; lineIndex < loreCount; lineIndex++) {
                lore.add(buffer.m_130136_(MAX_TEXT));
            }
            // Arguments are read left to right, so custom model data and then glint follow the
            // lore lines, just as encode wrote them.
            items.add(new Entry(id, name, lore, buffer.m_130242_(), buffer.readBoolean()));
        }
        return new ConfiguredItemCatalogPacket(revision, items);
    }

    static void handle(ConfiguredItemCatalogPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The inner supplier runs only on the client distribution, so the client-only class is not
        // touched when this runs on a server. The packet is marked handled either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientCreativeItems.accept(packet));
        contextSupplier.get().setPacketHandled(true);
    }

    private static int boundedCount(int count, int maximum) {
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Invalid catalog count: " + count);
        }
        return count;
    }
}

/*
 * Sends a list of counter ids with their current values to the client. The entry count is checked
 * against MAX_ENTRIES through TalentViewCodec on both write and read. Each value is checked
 * against the range 0 to 1,000,000,000,000 in the codec rather than in Entry, which accepts any
 * value.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CounterProgressPacket(List<Entry> entries) {
    public static final int MAX_ENTRIES = 4096;

    public CounterProgressPacket {
        entries = List.copyOf(entries);
    }

    static void encode(CounterProgressPacket packet, FriendlyByteBuf buffer) {
        TalentViewCodec.requireSize(packet.entries().size(), MAX_ENTRIES, "counter progress");
        buffer.m_130130_(packet.entries().size());
        for (Entry entry : packet.entries()) {
            // encode throws rather than write an out-of-range value; for example, -1 or
            // 1,000,000,000,001 fails before that entry's id is written.
            if (entry.value() < 0 || entry.value() > 1_000_000_000_000L) {
                throw new IllegalArgumentException("Counter progress value exceeds bounds");
            }
            buffer.m_130085_(entry.id());
            buffer.m_130103_(entry.value());
        }
    }

    static CounterProgressPacket decode(FriendlyByteBuf buffer) {
        int size = TalentViewCodec.count(buffer.m_130242_(), MAX_ENTRIES, "counter progress");
        var entries = new ArrayList<Entry>(size);
        for (int index = 0; index < size; index++) {
            var id = buffer.m_130281_();
            long value = buffer.m_130258_();
            // decode repeats the same bound because the incoming bytes need not come from this
            // encoder.
            if (value < 0 || value > 1_000_000_000_000L) {
                throw new IllegalArgumentException("Invalid counter progress value");
            }
            entries.add(new Entry(id, value));
        }
        return new CounterProgressPacket(entries);
    }

    /**
     * The client handler runs only on the client distribution, and the packet is marked handled
     * unconditionally.
     */
    static void handle(CounterProgressPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.acceptCounterProgress(packet)
        );
        contextSupplier.get().setPacketHandled(true);
    }

    /**
     * A plain pair with no checks of its own; the value bounds live in encode and decode.
     */
    public record Entry(ResourceLocation id, long value) {
    }
}

/*
 * Tells the client to open an item submission session: which item, how many, whether they are
 * consumed and a timeout, all under a session id like the one ItemSubmissionResultPacket carries.
 * The constructor rejects out-of-range values. decode builds the record through that constructor,
 * so a malformed incoming packet fails while it is being decoded, and handle forwards valid ones
 * to the client handlers only on the client.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ItemSubmissionOpenPacket(
        UUID sessionId,
        ResourceLocation item,
        int count,
        boolean consume,
        int timeoutTicks
) {
    public ItemSubmissionOpenPacket {
        // Accepted ranges are count 1 to 4096 and timeoutTicks 20 to 72000, both inclusive, so
        // count 0 or timeoutTicks 10 throws.
        if (count < 1 || count > 4096 || timeoutTicks < 20 || timeoutTicks > 72000) {
            throw new IllegalArgumentException("Invalid item submission session");
        }
    }

    static void encode(ItemSubmissionOpenPacket message, FriendlyByteBuf buffer) {
        // Fields are written in declaration order, and decode reads them back in that same order.
        buffer.m_130077_(message.sessionId);
        buffer.m_130085_(message.item);
        buffer.m_130130_(message.count);
        buffer.writeBoolean(message.consume);
        buffer.m_130130_(message.timeoutTicks);
    }

    static ItemSubmissionOpenPacket decode(FriendlyByteBuf buffer) {
        return new ItemSubmissionOpenPacket(
                buffer.m_130259_(),
                buffer.m_130281_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.m_130242_());
    }

    static void handle(ItemSubmissionOpenPacket message, Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.acceptItemSubmissionOpen(message));
        context.get().setPacketHandled(true);
    }
}

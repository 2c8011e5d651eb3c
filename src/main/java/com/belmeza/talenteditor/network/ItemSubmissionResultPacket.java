/*
 * Reports to the client how an item submission session ended by pairing the session id with one of
 * four statuses. handle hands it to the client packet handlers and does nothing on a server.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ItemSubmissionResultPacket(UUID sessionId, Status status) {

    public enum Status {
        ACCEPTED,
        INSUFFICIENT_ITEMS,
        EXPIRED,
        NOT_FOUND
    }

    static void encode(ItemSubmissionResultPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.sessionId);
        // decode reads the status back through Status.class, so sender and receiver must share
        // this enum with the same constants.
        buffer.m_130068_(message.status);
    }

    static ItemSubmissionResultPacket decode(FriendlyByteBuf buffer) {
        return new ItemSubmissionResultPacket(buffer.m_130259_(), buffer.m_130066_(Status.class));
    }

    static void handle(ItemSubmissionResultPacket message, Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.acceptItemSubmissionResult(message));
        context.get().setPacketHandled(true);
    }
}

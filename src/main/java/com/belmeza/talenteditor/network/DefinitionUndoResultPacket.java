/*
 * Tells the client how an undo request turned out: the status, the transaction id it concerns and
 * the active revision afterwards. from copies those three fields from a DefinitionUndoResult.
 * encode writes them in that order, decode reads them back in the same order as constructor
 * arguments, and handle forwards the packet to ClientPacketHandlers.acceptUndoResult on the client
 * only.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.editor.DefinitionUndoResult;
import com.belmeza.talenteditor.editor.DefinitionUndoStatus;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DefinitionUndoResultPacket(
        DefinitionUndoStatus status,
        UUID transactionId,
        long activeRevision
) {
    static DefinitionUndoResultPacket from(DefinitionUndoResult result) {
        return new DefinitionUndoResultPacket(
                result.status(),
                result.transactionId(),
                result.activeRevision()
        );
    }

    static void encode(DefinitionUndoResultPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.status());
        buffer.m_130077_(packet.transactionId());
        buffer.m_130103_(packet.activeRevision());
    }

    static DefinitionUndoResultPacket decode(FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation keeps these reads in encode's order: status,
        // transaction id, then revision.
        return new DefinitionUndoResultPacket(
                buffer.m_130066_(DefinitionUndoStatus.class),
                buffer.m_130259_(),
                buffer.m_130258_()
        );
    }

    static void handle(DefinitionUndoResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.acceptUndoResult(packet)
        );
        contextSupplier.get().setPacketHandled(true);
    }
}

/*
 * Sends the editor's transaction history, at most 100 entries, to the client with a revision
 * number. Each entry is written as id, operation, kind, definition id, timestamp, state and an
 * undo flag, and decode reads them back in that order. handle forwards the result to
 * ClientPacketHandlers on the client only.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.editor.EditorTransactionOperation;
import com.belmeza.talenteditor.editor.EditorTransactionState;
import com.belmeza.talenteditor.editor.EditorTransactionSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TransactionHistoryPacket(
        long revision,
        List<EditorTransactionSummary> transactions
) {
    /**
     * The list is copied immutably, so later changes to the caller's list do not reach the packet.
     */
    public TransactionHistoryPacket {
        transactions = List.copyOf(transactions);
    }

    static void encode(TransactionHistoryPacket packet, FriendlyByteBuf buffer) {
        // The limit check comes before any write, so an oversize history fails with nothing
        // written.
        if (packet.transactions().size() > 100) {
            throw new IllegalArgumentException("Too many editor transactions");
        }
        buffer.m_130103_(packet.revision());
        buffer.m_130130_(packet.transactions().size());
        for (var transaction : packet.transactions()) {
            buffer.m_130077_(transaction.transactionId());
            buffer.m_130068_(transaction.operation());
            buffer.m_130068_(transaction.kind());
            buffer.m_130085_(transaction.definitionId());
            buffer.m_130103_(transaction.timestamp());
            buffer.m_130068_(transaction.state());
            buffer.writeBoolean(transaction.canUndo());
        }
    }

    static TransactionHistoryPacket decode(FriendlyByteBuf buffer) {
        long revision = buffer.m_130258_();
        int count = buffer.m_130242_();
        // This is the same 100 limit as encode; a negative count is also refused before it becomes
        // a list capacity.
        if (count < 0 || count > 100) {
            throw new IllegalArgumentException("Invalid transaction count: " + count);
        }
        var transactions = new ArrayList<EditorTransactionSummary>(count);
        for (int index = 0; index < count; index++) {
            // Argument order is read order, so it must track the write order in encode.
            transactions.add(new EditorTransactionSummary(
                    buffer.m_130259_(),
                    buffer.m_130066_(EditorTransactionOperation.class),
                    buffer.m_130066_(DefinitionKind.class),
                    buffer.m_130281_(),
                    buffer.m_130258_(),
                    buffer.m_130066_(EditorTransactionState.class),
                    buffer.readBoolean()));
        }
        // Going through the copying constructor makes the decoded list immutable too.
        return new TransactionHistoryPacket(revision, transactions);
    }

    static void handle(TransactionHistoryPacket packet, Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientPacketHandlers.acceptTransactionHistory(packet));
        context.get().setPacketHandled(true);
    }
}

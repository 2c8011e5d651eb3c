/*
 * Server side of undoing one editor transaction. The handler checks the sender and permission,
 * asks DEFINITIONS to undo the transaction against a base revision, then reloads the data packs.
 * Only after the reload finishes does it complete the undo, refresh runtime attributes, resync
 * players and send the requester a bootstrap and an UNDONE result. If the reload fails, or throws
 * while starting, rollback restores the definitions and reports RELOAD_FAILED instead.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.editor.DefinitionUndoResult;
import com.belmeza.talenteditor.editor.DefinitionUndoStatus;
import com.belmeza.talenteditor.forge.ForgeCompilationEnvironment;
import com.belmeza.talenteditor.runtime.TalentAttributeRuntime;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UndoDefinitionTransactionPacket(long baseRevision, UUID transactionId) {
    static void encode(UndoDefinitionTransactionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130103_(packet.baseRevision());
        buffer.m_130077_(packet.transactionId());
    }

    static UndoDefinitionTransactionPacket decode(FriendlyByteBuf buffer) {
        return new UndoDefinitionTransactionPacket(
                buffer.m_130258_(), buffer.m_130259_());
    }

    static void handle(
            UndoDefinitionTransactionPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        var context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Without a sending server player there is nobody to reply to, so the packet is only
        // acknowledged.
        if (player == null) {
            context.setPacketHandled(true);
            return;
        }
        // When this check with argument 2 fails, the sender gets PERMISSION_DENIED with the active
        // revision plus a translated chat message, and no definition changes.
        if (!player.m_20310_(2)) {
            EditorNetwork.sendUndoResult(player, new DefinitionUndoResultPacket(
                    DefinitionUndoStatus.PERMISSION_DENIED,
                    packet.transactionId(),
                    TalentEditorMod.SNAPSHOTS.active().revision()));
            player.m_213846_(Component.m_237115_(
                    "message.talent_editor.permission_denied"));
            context.setPacketHandled(true);
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            context.setPacketHandled(true);
            return;
        }
        // undoTransaction receives the current compilation environment and this server's data pack
        // folder; the result says whether anything was undone.
        DefinitionUndoResult result = TalentEditorMod.DEFINITIONS.undoTransaction(
                packet.baseRevision(), packet.transactionId(),
                ForgeCompilationEnvironment.capture(),
                TalentEditorMod.EDITOR_PACK.datapacksRoot(server));
        // A refused undo is reported back unchanged, and no reload starts.
        if (!result.undone()) {
            EditorNetwork.sendUndoResult(
                    player, DefinitionUndoResultPacket.from(result));
            context.setPacketHandled(true);
            return;
        }

        try {
            // The pack ids are copied into an immutable list before being handed to the reload
            // call.
            List<String> packIds =
                    List.copyOf(server.m_129891_().m_10523_());
            server.m_129861_(packIds).whenComplete((unused, failure) ->
                    server.execute(() -> {
                        if (failure != null) {
                            rollback(player, server, result, failure);
                            return;
                        }
                        // A failure to persist the history state is only logged; the player is
                        // still told the undo succeeded.
                        if (!TalentEditorMod.DEFINITIONS.completeUndo(result)) {
                            TalentEditorMod.LOGGER.error(
                                    "Undo {} succeeded, but its history state could not be persisted",
                                    packet.transactionId());
                        }
                        // Attributes are refreshed first, then all player states, then the
                        // requester's bootstrap, with the result sent last.
                        TalentAttributeRuntime.refreshAll(server);
                        EditorNetwork.syncAllPlayerStates(server);
                        EditorNetwork.sendBootstrap(player, false);
                        EditorNetwork.sendUndoResult(player,
                                new DefinitionUndoResultPacket(
                                        DefinitionUndoStatus.UNDONE,
                                        packet.transactionId(),
                                        TalentEditorMod.SNAPSHOTS.active().revision()));
                    }));
        } catch (Exception exception) {
            // An exception thrown while requesting the reload is rolled back right here,
            // synchronously.
            rollback(player, server, result, exception);
        }
        // The packet is marked handled at once, before the asynchronous reload completes.
        context.setPacketHandled(true);
    }

    private static void rollback(
            ServerPlayer player,
            MinecraftServer server,
            DefinitionUndoResult result,
            Throwable failure
    ) {
        // The restore outcome is only logged; attributes, player states and the requester's view
        // are refreshed whether or not it succeeded.
        boolean restored = TalentEditorMod.DEFINITIONS.rollbackUndo(
                result, ForgeCompilationEnvironment.capture());
        TalentEditorMod.LOGGER.error(
                "Failed to reload data packs after undo {}; rollback restored={}",
                result.transactionId(), restored, failure);
        TalentAttributeRuntime.refreshAll(server);
        EditorNetwork.syncAllPlayerStates(server);
        EditorNetwork.sendBootstrap(player, false);
        EditorNetwork.sendUndoResult(player, new DefinitionUndoResultPacket(
                DefinitionUndoStatus.RELOAD_FAILED,
                result.transactionId(),
                TalentEditorMod.SNAPSHOTS.active().revision()));
    }
}

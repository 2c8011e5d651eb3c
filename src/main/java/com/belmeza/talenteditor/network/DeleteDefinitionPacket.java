/*
 * Carries a client's request to delete one definition, picked by kind and id, and handles it on
 * the server. The handler turns away senders who fail the permission check and asks DEFINITIONS to
 * delete the definition under the editor datapacks root. It then reloads the server's selected
 * data packs. When the reload completes, on the server thread, it refreshes talent attributes,
 * resyncs all players, re-sends the bootstrap to the requester and reports DELETED. If the reload
 * fails to start or ends with an error, the deletion is rolled back first and RELOAD_FAILED is
 * reported instead.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.editor.DefinitionDeletionResult;
import com.belmeza.talenteditor.editor.DefinitionDeletionStatus;
import com.belmeza.talenteditor.forge.ForgeCompilationEnvironment;
import com.belmeza.talenteditor.runtime.TalentAttributeRuntime;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DeleteDefinitionPacket(
        long baseRevision,
        DefinitionKind kind,
        ResourceLocation id
) {
    /**
     * Writes baseRevision, kind and id in that order; decode reads them back in the same order, so
     * the two methods must change together.
     */
    static void encode(DeleteDefinitionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130103_(packet.baseRevision());
        buffer.m_130068_(packet.kind());
        buffer.m_130085_(packet.id());
    }

    static DeleteDefinitionPacket decode(FriendlyByteBuf buffer) {
        return new DeleteDefinitionPacket(
                buffer.m_130258_(),
                buffer.m_130066_(DefinitionKind.class),
                buffer.m_130281_()
        );
    }

    static void handle(DeleteDefinitionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Without a sender there is no player to answer, so the packet is only marked handled.
        if (player == null) {
            context.setPacketHandled(true);
            return;
        }
        // A sender who fails the check with argument 2 gets a PERMISSION_DENIED result carrying
        // the active snapshot revision, plus a message built from the permission_denied key;
        // nothing is deleted and no reload starts.
        if (!player.m_20310_(2)) {
            EditorNetwork.sendDeletionResult(
                    player,
                    new DefinitionDeletionResultPacket(
                            DefinitionDeletionStatus.PERMISSION_DENIED,
                            packet.kind(),
                            packet.id(),
                            TalentEditorMod.SNAPSHOTS.active().revision(),
                            List.of()
                    )
            );
            player.m_213846_(Component.m_237115_("message.talent_editor.permission_denied"));
            context.setPacketHandled(true);
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            context.setPacketHandled(true);
            return;
        }
        Path datapacksRoot = TalentEditorMod.EDITOR_PACK.datapacksRoot(server);
        // The environment is captured fresh for this call, and the returned result is kept because
        // rollbackDeletion needs it if the reload later fails.
        DefinitionDeletionResult result = TalentEditorMod.DEFINITIONS.deleteDefinition(
                packet.baseRevision(),
                packet.kind(),
                packet.id(),
                ForgeCompilationEnvironment.capture(),
                datapacksRoot
        );
        // When nothing was deleted, the result is forwarded unchanged and no reload is started.
        if (!result.deleted()) {
            EditorNetwork.sendDeletionResult(player, DefinitionDeletionResultPacket.from(result));
            context.setPacketHandled(true);
            return;
        }

        try {
            // The currently selected packs are copied into an immutable list and passed back as
            // the selection, so the reload keeps the same pack set.
            List<String> selectedPacks = List.copyOf(server.m_129891_().m_10523_());
            // The completion callback can run off the server thread, so its body is handed to
            // server.execute; rollback, runtime refresh and all network sends then happen on the
            // server thread.
            server.m_129861_(selectedPacks).whenComplete((unused, error) -> server.execute(() -> {
                if (error != null) {
                    // The deletion is undone before any refresh, so the resync, the bootstrap and
                    // the reported revision all reflect the restored state; the restored flag only
                    // reaches the log.
                    boolean restored = TalentEditorMod.DEFINITIONS.rollbackDeletion(
                            result,
                            ForgeCompilationEnvironment.capture()
                    );
                    TalentEditorMod.LOGGER.error(
                            "Failed to reload data packs after deleting {} {}; rollback restored={}",
                            packet.kind().serializedName(),
                            packet.id(),
                            restored,
                            error
                    );
                    TalentAttributeRuntime.refreshAll(server);
                    EditorNetwork.syncAllPlayerStates(server);
                    EditorNetwork.sendBootstrap(player, false);
                    EditorNetwork.sendDeletionResult(
                            player,
                            new DefinitionDeletionResultPacket(
                                    DefinitionDeletionStatus.RELOAD_FAILED,
                                    packet.kind(),
                                    packet.id(),
                                    TalentEditorMod.SNAPSHOTS.active().revision(),
                                    List.of()
                            )
                    );
                    return;
                }
                // Refresh, resync and bootstrap all go out before the DELETED result, and the
                // result's revision is read only after the reload has finished.
                TalentAttributeRuntime.refreshAll(server);
                EditorNetwork.syncAllPlayerStates(server);
                EditorNetwork.sendBootstrap(player, false);
                EditorNetwork.sendDeletionResult(
                        player,
                        new DefinitionDeletionResultPacket(
                                DefinitionDeletionStatus.DELETED,
                                packet.kind(),
                                packet.id(),
                                TalentEditorMod.SNAPSHOTS.active().revision(),
                                List.of()
                        )
                );
            }));
        } catch (Exception ex) {
            // Reached when starting the reload throws at once; recovery matches the asynchronous
            // failure path: roll back, log, refresh, resync, then report RELOAD_FAILED.
            boolean restored = TalentEditorMod.DEFINITIONS.rollbackDeletion(
                    result,
                    ForgeCompilationEnvironment.capture()
            );
            TalentEditorMod.LOGGER.error(
                    "Failed to start data pack reload after deleting {} {}; rollback restored={}",
                    packet.kind().serializedName(),
                    packet.id(),
                    restored,
                    ex
            );
            TalentAttributeRuntime.refreshAll(server);
            EditorNetwork.syncAllPlayerStates(server);
            EditorNetwork.sendBootstrap(player, false);
            EditorNetwork.sendDeletionResult(
                    player,
                    new DefinitionDeletionResultPacket(
                            DefinitionDeletionStatus.RELOAD_FAILED,
                            packet.kind(),
                            packet.id(),
                            TalentEditorMod.SNAPSHOTS.active().revision(),
                            List.of()
                    )
            );
        }
        // This runs as soon as the reload is scheduled, so the packet is marked handled before the
        // final DELETED or RELOAD_FAILED result is sent.
        context.setPacketHandled(true);
    }
}

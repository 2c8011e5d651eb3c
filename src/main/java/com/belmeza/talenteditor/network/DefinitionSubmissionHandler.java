/*
 * Handles, on the server, a definition submission from an editor client, called with the already
 * decoded fields. It checks the sender and operator permission, then passes the JSON to
 * TalentEditorMod.DEFINITIONS.submit with the captured compilation environment and the editor
 * pack's datapacks root. On a commit it refreshes talent attributes, resyncs players and catalogs,
 * and tries to enable the generated data pack. The submitter gets a validation result on the
 * denied path and after every submit.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.editor.EditorSubmissionResult;
import com.belmeza.talenteditor.forge.ForgeCompilationEnvironment;
import com.belmeza.talenteditor.runtime.TalentAttributeRuntime;
import com.belmeza.talenteditor.validation.ValidationReport;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

final class DefinitionSubmissionHandler {
    private DefinitionSubmissionHandler() {
    }

    static void handle(
            DefinitionKind kind,
            long baseRevision,
            ResourceLocation id,
            String json,
            boolean commit,
            long requestId,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        // The finally block marks the packet handled on every exit, including the early returns
        // and any exception thrown by submit.
        NetworkEvent.Context context = contextSupplier.get();
        try {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // A sender who fails the level-2 check gets a rejected result with all three flags
            // false plus the active revision and hash, along with the permission_denied chat
            // message. Nothing is submitted.
            if (!player.m_20310_(2)) {
                // The error label reads "configured item" for ITEM and the kind's serialized name
                // otherwise, followed by the id.
                ValidationReport denied = ValidationReport.builder()
                        .error(
                                "PERMISSION_DENIED",
                                (kind == DefinitionKind.ITEM ? "configured item" : kind.serializedName()) + " " + id,
                                "$",
                                "Operator permission level 2 is required"
                        )
                        .build();
                EditorNetwork.sendValidation(
                        player,
                        requestId,
                        new EditorSubmissionResult(
                                false,
                                false,
                                false,
                                TalentEditorMod.SNAPSHOTS.active().revision(),
                                TalentEditorMod.SNAPSHOTS.active().contentHash(),
                                denied
                        )
                );
                player.m_213846_(Component.m_237115_(
                        "message.talent_editor.permission_denied"));
                return;
            }
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }

            EditorSubmissionResult result = TalentEditorMod.DEFINITIONS.submit(
                    kind,
                    baseRevision,
                    id,
                    json,
                    commit,
                    ForgeCompilationEnvironment.capture(),
                    TalentEditorMod.EDITOR_PACK.datapacksRoot(server)
            );

            // Follow-up work runs only when the returned result reports a commit. A
            // validation-only run with commit false, or a failed one, goes straight to sending the
            // report.
            if (result.committed()) {
                // Talent, rarity and pool commits refresh talent attributes across the whole
                // server.
                if (kind == DefinitionKind.TALENT || kind == DefinitionKind.RARITY || kind == DefinitionKind.POOL) {
                    TalentAttributeRuntime.refreshAll(server);
                }
                // Every kind except ITEM resyncs all player states. An ITEM commit instead pushes
                // the item catalog to the other players below.
                if (kind != DefinitionKind.ITEM) {
                    EditorNetwork.syncAllPlayerStates(server);
                }
                // The submitter gets a fresh bootstrap for any committed kind, and the ITEM
                // catalog loop below skips the submitter.
                EditorNetwork.sendBootstrap(player, false);
                if (kind == DefinitionKind.ITEM) {
                    server.m_6846_().m_11314_().stream()
                            .filter(serverPlayer -> serverPlayer != player)
                            .forEach(EditorNetwork::sendConfiguredItemCatalog);
                }
            }
            // The validation result goes out before enablePack, so the report is sent before any
            // pack selection work begins.
            EditorNetwork.sendValidation(player, requestId, result);
            if (result.committed()) {
                enablePack(server, player);
            }
        } finally {
            context.setPacketHandled(true);
        }
    }

    /**
     * There are two failure routes. An exception thrown while starting ensureSelected is caught
     * below and reported at once. A failure of the returned future arrives in the whenComplete
     * callback instead.
     */
    private static void enablePack(MinecraftServer server, ServerPlayer player) {
        try {
            TalentEditorMod.EDITOR_PACK.ensureSelected(server).whenComplete((ignored, throwable) -> {
                if (throwable != null) {
                    TalentEditorMod.LOGGER.error("Failed to enable generated talent data pack", throwable);
                    // The callback can run on whichever thread completes the future, so the chat
                    // message is handed to server.execute.
                    server.execute(() -> player.m_213846_(Component.m_237115_(
                            "message.talent_editor.pack_enable_failed"
                    )));
                }
            });
        } catch (Exception exception) {
            TalentEditorMod.LOGGER.error("Failed to discover generated talent data pack", exception);
            player.m_213846_(Component.m_237115_(
                    "message.talent_editor.pack_enable_failed"
            ));
        }
    }
}

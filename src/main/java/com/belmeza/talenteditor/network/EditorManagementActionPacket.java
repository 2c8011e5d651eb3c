/*
 * Carries a client request for one settings management action and runs it on the server for the
 * sending player. handle drops packets with no sender and refuses senders for whom m_20310_(2) is
 * false. Otherwise it sends an import preview, or an export or global template path, back as a
 * management result. IMPORT takes a two-stage path instead: beginImport stages the snapshot and
 * starts a reload, and finishImport, scheduled through player.f_8924_.execute, either completes it
 * or rolls it back with a second reload. Every path that reaches the action's own work reports
 * back with a ManagementResult.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.runtime.TalentAttributeRuntime;
import com.belmeza.talenteditor.settings.EditorSettingsService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client request for one server-owned settings management workflow. */
public record EditorManagementActionPacket(EditorSettingsService.ManagementAction action, String input) {
    /**
     * The same limit is used when encoding, when decoding and in the compact constructor, so all
     * three agree on the longest input.
     */
    private static final int MAX_INPUT = 4096;

    /**
     * A null input becomes "" and longer text is cut to its first 4096 characters. A
     * 5000-character string, for example, keeps characters 0 to 4095. Encode therefore never sees
     * a string longer than the limit it passes along.
     */
    public EditorManagementActionPacket {
        input = input == null ? "" : input;
        if (input.length() > MAX_INPUT) {
            input = input.substring(0, MAX_INPUT);
        }
    }

    /**
     * Used for actions that need no input, sending an empty string.
     */
    public EditorManagementActionPacket(EditorSettingsService.ManagementAction action) {
        this(action, "");
    }

    /**
     * The action is written before the input, and decode must read them in this same order.
     */
    static void encode(EditorManagementActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action());
        buffer.m_130072_(packet.input(), MAX_INPUT);
    }

    static EditorManagementActionPacket decode(FriendlyByteBuf buffer) {
        return new EditorManagementActionPacket(
                buffer.m_130066_(EditorSettingsService.ManagementAction.class),
                buffer.m_130136_(MAX_INPUT)
        );
    }

    /**
     * A packet without a sender is only marked handled. A sender for whom m_20310_(2) is false
     * gets the permission_denied message both in chat and as a failed result.
     */
    static void handle(EditorManagementActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            if (player.m_20310_(2)) {
                // IMPORT returns before the try block. beginImport does its own error handling and
                // reports later from the reload callback.
                if (packet.action() == EditorSettingsService.ManagementAction.IMPORT) {
                    beginImport(player, packet.input());
                    context.setPacketHandled(true);
                    return;
                }
                try {
                    // The preview text returned by previewImport becomes the result detail. No
                    // settings sync follows.
                    if (packet.action() == EditorSettingsService.ManagementAction.PREVIEW_IMPORT) {
                        EditorNetwork.sendManagementResult(player, new EditorSettingsService.ManagementResult(
                                packet.action(), true, TalentEditorMod.SETTINGS.previewImport(player.f_8924_, packet.input())));
                        context.setPacketHandled(true);
                        return;
                    }
                    // Only EXPORT and INSTALL_GLOBAL produce a path. Any other action throws here
                    // and is reported by the catch as a failed result carrying the message
                    // "Invalid management action".
                    Path result = switch (packet.action()) {
                        case EXPORT -> TalentEditorMod.SETTINGS.exportCurrent(player.f_8924_);
                        case INSTALL_GLOBAL -> TalentEditorMod.SETTINGS.installGlobalTemplate(player.f_8924_);
                        case UPDATE_SETTINGS, IMPORT, PREVIEW_IMPORT -> throw new IllegalArgumentException("Invalid management action");
                    };
                    EditorNetwork.sendManagementResult(player, new EditorSettingsService.ManagementResult(
                            packet.action(), true, result.toString()));
                    // Sent only after a successful export or install.
                    EditorNetwork.sendSettings(player);
                } catch (Exception error) {
                    // The result detail is the exception message, or the simple class name when
                    // there is none. A NullPointerException with no message, for example, reports
                    // "NullPointerException".
                    TalentEditorMod.LOGGER.error("Talent editor management action failed: {}", packet.action(), error);
                    EditorNetwork.sendManagementResult(player, new EditorSettingsService.ManagementResult(packet.action(), false,
                            error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
                }
            } else {
                player.m_213846_(Component.m_237115_("message.talent_editor.permission_denied"));
                EditorNetwork.sendManagementResult(player, new EditorSettingsService.ManagementResult(
                        packet.action(), false, Component.m_237115_("message.talent_editor.permission_denied").getString()));
            }
        }
        // Reached by the denial path and by packets with no sender.
        context.setPacketHandled(true);
    }

    /** Stage and reload an imported definition snapshot without making imported rejections active. */
    private static void beginImport(ServerPlayer player, String input) {
        // Stays null if beginImport itself throws, so the catch rolls back only a staging that
        // actually happened.
        EditorSettingsService.ImportInstallation installation = null;
        try {
            installation = TalentEditorMod.SETTINGS.beginImport(player.f_8924_, input);
            // An effectively final copy is needed because the completion lambda captures it.
            EditorSettingsService.ImportInstallation installed = installation;
            // The reload finishes asynchronously, and its outcome, success or error, is passed to
            // finishImport through player.f_8924_.execute.
            TalentEditorMod.EDITOR_PACK.selectAndReload(player.f_8924_).whenComplete((ignored, error) ->
                    player.f_8924_.execute(() -> finishImport(player, installed, error)));
        } catch (Exception error) {
            // A rollback failure is attached to the original error as suppressed, so the first
            // cause is the one reported.
            if (installation != null) {
                try {
                    TalentEditorMod.SETTINGS.rollbackImport(installation);
                } catch (Exception rollbackError) {
                    error.addSuppressed(rollbackError);
                }
            }
            TalentEditorMod.LOGGER.error("Talent editor import failed before reload", error);
            sendFailure(player, error);
            // Settings are re-sent after any early failure.
            EditorNetwork.syncSettings(player.f_8924_);
        }
    }

    /**
     * An import counts as failed when the reload threw or when the last snapshot report has
     * errors. After a failure the staging is rolled back and a second reload is started. Player
     * states and the bootstrap are refreshed only if that second reload succeeds. The failure
     * message and a settings sync are sent in every case.
     */
    private static void finishImport(ServerPlayer player, EditorSettingsService.ImportInstallation installation, Throwable reloadError) {
        if (reloadError != null || TalentEditorMod.SNAPSHOTS.lastReport().hasErrors()) {
            // A reload that succeeded but produced a report with errors gets a new
            // IllegalStateException. A reload that threw is unwrapped from CompletionException.
            Throwable failure = reloadError == null ? new IllegalStateException("Imported definitions were rejected during data-pack reload") : unwrap(reloadError);
            try {
                TalentEditorMod.SETTINGS.rollbackImport(installation);
                TalentEditorMod.EDITOR_PACK.selectAndReload(player.f_8924_).whenComplete((ignored, rollbackError) ->
                        player.f_8924_.execute(() -> {
                            if (rollbackError != null) {
                                failure.addSuppressed(unwrap(rollbackError));
                            } else {
                                TalentAttributeRuntime.refreshAll(player.f_8924_);
                                EditorNetwork.syncAllPlayerStates(player.f_8924_);
                                EditorNetwork.sendBootstrap(player, false);
                            }
                            TalentEditorMod.LOGGER.error("Talent editor import was rolled back", failure);
                            sendFailure(player, failure);
                            EditorNetwork.syncSettings(player.f_8924_);
                        }));
            } catch (Exception rollbackError) {
                failure.addSuppressed(rollbackError);
                TalentEditorMod.LOGGER.error("Talent editor import rollback failed", failure);
                sendFailure(player, failure);
                EditorNetwork.syncSettings(player.f_8924_);
            }
            return;
        }
        String detail;
        try {
            detail = TalentEditorMod.SETTINGS.completeImport(installation);
        } catch (IOException cleanupError) {
            TalentEditorMod.LOGGER.warn("Imported settings, but could not remove staging files", cleanupError);
            detail = installation.archive() + " (installed; staging cleanup needs attention)";
        }
        // The runtime is refreshed before player states, the bootstrap and settings are sent, and
        // the success result goes out last.
        TalentAttributeRuntime.refreshAll(player.f_8924_);
        EditorNetwork.syncAllPlayerStates(player.f_8924_);
        EditorNetwork.sendBootstrap(player, false);
        EditorNetwork.syncSettings(player.f_8924_);
        EditorNetwork.sendManagementResult(player, new EditorSettingsService.ManagementResult(
                EditorSettingsService.ManagementAction.IMPORT, true, detail));
    }

    /**
     * Always reports the IMPORT action, using the message or, when the message is null, the simple
     * class name.
     */
    private static void sendFailure(ServerPlayer player, Throwable error) {
        String detail = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        EditorNetwork.sendManagementResult(player, new EditorSettingsService.ManagementResult(
                EditorSettingsService.ManagementAction.IMPORT, false, detail));
    }

    /**
     * Strips one CompletionException layer when it has a cause. Any other throwable is returned
     * unchanged.
     */
    private static Throwable unwrap(Throwable error) {
        if (error instanceof CompletionException && error.getCause() != null) {
            return error.getCause();
        }
        return error;
    }
}

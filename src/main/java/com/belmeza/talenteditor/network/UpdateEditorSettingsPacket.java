/*
 * Carries a client's requested editor settings to the server, which applies them for a sender that
 * passes the level-2 check and then re-syncs them. encode writes the automatic-synthesis flag and
 * then the three enum choices, and decode must read them back in exactly that order. On receipt,
 * handle either rejects the sender or replaces the runtime settings. A rejection, or any exception
 * while saving, produces a chat message or log entry plus a failed UPDATE_SETTINGS management
 * result sent back to the sender.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.settings.EditorRuntimeSettings;
import com.belmeza.talenteditor.settings.EditorSettingsService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UpdateEditorSettingsPacket(
        boolean automaticSynthesis,
        EditorRuntimeSettings.SynthesisSoundAudience synthesisSoundAudience,
        EditorRuntimeSettings.SynthesisMessageAudience synthesisMessageAudience,
        EditorRuntimeSettings.SoundOverlapPolicy soundOverlapPolicy
) {
    /**
     * The write order here is the wire format: swapping any two lines without changing decode
     * shifts every later field.
     */
    static void encode(UpdateEditorSettingsPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.automaticSynthesis());
        buffer.m_130068_(packet.synthesisSoundAudience());
        buffer.m_130068_(packet.synthesisMessageAudience());
        buffer.m_130068_(packet.soundOverlapPolicy());
    }

    static UpdateEditorSettingsPacket decode(FriendlyByteBuf buffer) {
        return new UpdateEditorSettingsPacket(
                buffer.readBoolean(),
                buffer.m_130066_(EditorRuntimeSettings.SynthesisSoundAudience.class),
                buffer.m_130066_(EditorRuntimeSettings.SynthesisMessageAudience.class),
                buffer.m_130066_(EditorRuntimeSettings.SoundOverlapPolicy.class)
        );
    }

    static void handle(UpdateEditorSettingsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            // A refused sender gets the denial twice, once as a chat message and once as a failed
            // management result carrying the same translated text.
            if (!player.m_20310_(2)) {
                player.m_213846_(Component.m_237115_("message.talent_editor.permission_denied"));
                EditorNetwork.sendManagementResult(player, new EditorSettingsService.ManagementResult(
                        EditorSettingsService.ManagementAction.UPDATE_SETTINGS,
                        false,
                        Component.m_237115_("message.talent_editor.permission_denied").getString()
                ));
            } else {
                try {
                    // The new settings object is built from all four packet fields, so every
                    // setting is replaced at once, never merged with the old values.
                    TalentEditorMod.SETTINGS.update(player.f_8924_, new EditorRuntimeSettings(
                            packet.automaticSynthesis(),
                            packet.synthesisSoundAudience(),
                            packet.synthesisMessageAudience(),
                            packet.soundOverlapPolicy()
                    ));
                    // The sync runs only when update returns without throwing, so a failed save
                    // sends no new settings out.
                    EditorNetwork.syncSettings(player.f_8924_);
                } catch (Exception exception) {
                    TalentEditorMod.LOGGER.error("Could not save talent editor settings", exception);
                    // The result carries the exception's message text, which is null for
                    // exceptions created without one.
                    EditorNetwork.sendManagementResult(player, new EditorSettingsService.ManagementResult(
                            EditorSettingsService.ManagementAction.UPDATE_SETTINGS,
                            false,
                            exception.getMessage()
                    ));
                }
            }
        }
        // The packet is marked handled even when there is no sender, in which case nothing else
        // happens.
        context.setPacketHandled(true);
    }
}

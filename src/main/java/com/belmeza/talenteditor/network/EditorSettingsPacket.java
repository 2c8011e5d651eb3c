/*
 * Sends the server's current editor settings to the client: automatic synthesis, the sound and
 * message audiences, the sound overlap policy, and whether a global template is available. encode
 * and decode write and read these in one fixed order. handle passes the decoded packet to
 * ClientPacketHandlers.acceptEditorSettings only on the client.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.settings.EditorRuntimeSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Current server-side editor settings for client-side synchronization and editing UI. */
public record EditorSettingsPacket(
        boolean automaticSynthesis,
        EditorRuntimeSettings.SynthesisSoundAudience synthesisSoundAudience,
        EditorRuntimeSettings.SynthesisMessageAudience synthesisMessageAudience,
        EditorRuntimeSettings.SoundOverlapPolicy soundOverlapPolicy,
        boolean globalTemplateAvailable
) {
    /**
     * Builds the runtime settings from the first four components. globalTemplateAvailable is not
     * part of them and stays only on the packet.
     */
    public EditorRuntimeSettings settings() {
        return new EditorRuntimeSettings(
                automaticSynthesis, synthesisSoundAudience, synthesisMessageAudience, soundOverlapPolicy);
    }

    /**
     * Two booleans wrap three enum values. decode must read them in this exact order or later
     * fields get misread.
     */
    static void encode(EditorSettingsPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.automaticSynthesis());
        buffer.m_130068_(packet.synthesisSoundAudience());
        buffer.m_130068_(packet.synthesisMessageAudience());
        buffer.m_130068_(packet.soundOverlapPolicy());
        buffer.writeBoolean(packet.globalTemplateAvailable());
    }

    static EditorSettingsPacket decode(FriendlyByteBuf buffer) {
        return new EditorSettingsPacket(
                buffer.readBoolean(),
                buffer.m_130066_(EditorRuntimeSettings.SynthesisSoundAudience.class),
                buffer.m_130066_(EditorRuntimeSettings.SynthesisMessageAudience.class),
                buffer.m_130066_(EditorRuntimeSettings.SoundOverlapPolicy.class),
                buffer.readBoolean());
    }

    static void handle(EditorSettingsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // Runs only on Dist.CLIENT, and the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.acceptEditorSettings(packet));
        contextSupplier.get().setPacketHandled(true);
    }
}

/*
 * Carries one sound cue from server to client: sound id, sound category, volume, pitch and overlap
 * policy. The buffer holds no field tags, so encode and decode must keep the same five-field
 * order. handle passes the decoded packet to SynthesisSoundPlayback only on the client
 * distribution, then marks it handled.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.SynthesisSoundPlayback;
import com.belmeza.talenteditor.settings.EditorRuntimeSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SynthesisSoundPacket(
        ResourceLocation sound,
        SoundSource source,
        float volume,
        float pitch,
        EditorRuntimeSettings.SoundOverlapPolicy overlapPolicy
) {
    /**
     * The write order here is the wire format, so any reordered or added field needs the same
     * change in decode.
     */
    static void encode(SynthesisSoundPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.sound());
        buffer.m_130068_(packet.source());
        buffer.writeFloat(packet.volume());
        buffer.writeFloat(packet.pitch());
        buffer.m_130068_(packet.overlapPolicy());
    }

    static SynthesisSoundPacket decode(FriendlyByteBuf buffer) {
        return new SynthesisSoundPacket(
                buffer.m_130281_(),
                buffer.m_130066_(SoundSource.class),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.m_130066_(EditorRuntimeSettings.SoundOverlapPolicy.class)
        );
    }

    static void handle(SynthesisSoundPacket packet, Supplier<NetworkEvent.Context> context) {
        // This runs only on the client distribution; anywhere else the packet is just
        // acknowledged.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SynthesisSoundPlayback.accept(packet));
        context.get().setPacketHandled(true);
    }
}

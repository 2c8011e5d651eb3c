/*
 * Client request to synthesize one talent, identified only by its target id. The server runs the
 * synthesis for the sending player and replies with the result through EditorNetwork.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.synthesis.SynthesisResult;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SynthesizeTalentPacket(ResourceLocation target) {
    static void encode(SynthesizeTalentPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.target());
    }

    static SynthesizeTalentPacket decode(FriendlyByteBuf buffer) {
        return new SynthesizeTalentPacket(buffer.m_130281_());
    }

    static void handle(SynthesizeTalentPacket packet, Supplier<NetworkEvent.Context> context) {
        var networkContext = context.get();
        ServerPlayer player = networkContext.getSender();
        // A packet without a sending server player is acknowledged but does nothing, so there is
        // no synthesis and no reply.
        if (player != null) {
            SynthesisResult result = TalentEditorMod.SYNTHESES.synthesize(player, packet.target());
            EditorNetwork.sendSynthesisResult(player, result);
        }
        networkContext.setPacketHandled(true);
    }
}

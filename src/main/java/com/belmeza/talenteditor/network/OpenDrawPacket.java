/*
 * Serves a player's request to open a draw from the pool with the given id. The server runs the
 * draw through TalentEditorMod.DRAWS and sends the DrawResult back to the same player through
 * EditorNetwork.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.draw.DrawResult;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record OpenDrawPacket(ResourceLocation poolId) {

    static void encode(OpenDrawPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.poolId());
    }

    static OpenDrawPacket decode(FriendlyByteBuf buffer) {
        return new OpenDrawPacket(buffer.m_130281_());
    }

    static void handle(OpenDrawPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Without a sending player nothing is drawn and no reply goes out, but the packet is still
        // marked handled.
        if (player != null) {
            DrawResult result = TalentEditorMod.DRAWS.open(player, packet.poolId());
            EditorNetwork.sendDrawResult(player, result);
        }
        context.setPacketHandled(true);
    }
}

package com.belmeza.talenteditor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The request is empty. The server answers like the book command: it sends the sender's own
 * talent state with the open-screen flag set.
 */
public record OpenTalentBookPacket() {

    static void encode(OpenTalentBookPacket packet, FriendlyByteBuf buffer) {
        // Nothing to write: the book only ever shows the requesting player's own state.
    }

    static OpenTalentBookPacket decode(FriendlyByteBuf buffer) {
        return new OpenTalentBookPacket();
    }

    /**
     * No permission is needed, as for the book command. A null sender gets nothing.
     */
    static void handle(OpenTalentBookPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            EditorNetwork.sendPlayerState(player, true);
        }
        context.setPacketHandled(true);
    }
}

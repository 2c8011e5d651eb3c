/*
 * Empty request asking the server to open the editor. When the sender passes the m_20310_(2)
 * check, the server answers with the settings and then the bootstrap data; otherwise it sends the
 * permission-denied message key.
 */
package com.belmeza.talenteditor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record OpenEditorPacket() {

    static void encode(OpenEditorPacket packet, FriendlyByteBuf buffer) {
        // The request carries no user-controlled data. The server still validates
        // the permission before sending privileged editor data.
    }

    static OpenEditorPacket decode(FriendlyByteBuf buffer) {
        return new OpenEditorPacket();
    }

    static void handle(OpenEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // No sender means no reply of either kind, yet the packet is still marked handled.
        if (player != null) {
            if (player.m_20310_(2)) {
                EditorNetwork.sendSettings(player);
                EditorNetwork.sendBootstrap(player, true);
            } else {
                player.m_213846_(Component.m_237115_("message.talent_editor.permission_denied"));
            }
        }
        context.setPacketHandled(true);
    }
}

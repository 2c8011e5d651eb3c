/*
 * Asks the server for the editor's transaction history. The record has no fields, so encode writes
 * nothing and decode reads nothing. For a sender passing m_20310_(2), handle reads the history
 * through TalentEditorMod.EDITOR_PACK from the server's datapacks root and sends it with
 * EditorNetwork.sendTransactionHistory.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RequestTransactionHistoryPacket() {

   static void encode(RequestTransactionHistoryPacket packet, FriendlyByteBuf buffer) {
   }

   static RequestTransactionHistoryPacket decode(FriendlyByteBuf buffer) {
      return new RequestTransactionHistoryPacket();
   }

   static void handle(RequestTransactionHistoryPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      ServerPlayer player = context.getSender();
      if (player != null) {
         if (player.m_20310_(2)) {
            try {
               MinecraftServer server = player.m_20194_();
               // Without a server there is no datapacks root to read. The packet is marked handled
               // here because the early return skips the final setPacketHandled call.
               if (server == null) {
                  context.setPacketHandled(true);
                  return;
               }
               EditorNetwork.sendTransactionHistory(player, TalentEditorMod.EDITOR_PACK.history(TalentEditorMod.EDITOR_PACK.datapacksRoot(server)));
            } catch (Exception exception) {
               TalentEditorMod.LOGGER.error("Failed to read editor transaction history", exception);
               player.m_213846_(Component.m_237115_("message.talent_editor.history_read_failed"));
            }
         } else {
            player.m_213846_(Component.m_237115_("message.talent_editor.permission_denied"));
         }
      }

      context.setPacketHandled(true);
   }
}

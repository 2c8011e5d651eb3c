/*
 * Asks the server for one layout definition, named by a ResourceLocation that is the packet's
 * whole payload. handle checks m_20310_(2) first, then either sends the found definition back with
 * EditorNetwork.sendLayoutDefinition or reports layout_not_found.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RequestLayoutPacket(ResourceLocation id) {

   static void encode(RequestLayoutPacket packet, FriendlyByteBuf buffer) {
      buffer.m_130085_(packet.id());
   }

   static RequestLayoutPacket decode(FriendlyByteBuf buffer) {
      return new RequestLayoutPacket(buffer.m_130281_());
   }

   static void handle(RequestLayoutPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      ServerPlayer player = context.getSender();
      // Without a sender there is no one to reply to, so the whole lookup is skipped.
      if (player != null) {
         if (!player.m_20310_(2)) {
            player.m_213846_(Component.m_237115_("message.talent_editor.permission_denied"));
         } else {
            TalentEditorMod.DEFINITIONS.findLayout(packet.id()).ifPresentOrElse((definition) -> {
               EditorNetwork.sendLayoutDefinition(player, packet.id(), definition);
            }, () -> {
               player.m_213846_(Component.m_237110_("message.talent_editor.layout_not_found", new Object[]{packet.id().toString()}));
            });
         }
      }

      // This sits outside the sender check, so every path through handle, including a null sender
      // and a denied player, marks the packet handled.
      context.setPacketHandled(true);
   }
}

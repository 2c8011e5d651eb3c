/*
 * Lets a client ask the server for one configured item definition by its ResourceLocation id.
 * encode and decode carry only that id, and handle answers the sending player in one of two ways:
 * with EditorNetwork.sendConfiguredItemDefinition, or with a not-found message.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RequestConfiguredItemPacket(ResourceLocation id) {

   static void encode(RequestConfiguredItemPacket packet, FriendlyByteBuf buffer) {
      buffer.m_130085_(packet.id());
   }

   static RequestConfiguredItemPacket decode(FriendlyByteBuf buffer) {
      return new RequestConfiguredItemPacket(buffer.m_130281_());
   }

   static void handle(RequestConfiguredItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      ServerPlayer player = context.getSender();
      // getSender() gives null when no server player sent the packet. In that case no lookup or
      // reply happens, but the packet is still marked handled at the end.
      if (player != null) {
         if (!player.m_20310_(2)) {
            player.m_213846_(Component.m_237115_("message.talent_editor.permission_denied"));
         } else {
            TalentEditorMod.DEFINITIONS.findConfiguredItem(packet.id()).ifPresentOrElse((definition) -> {
               EditorNetwork.sendConfiguredItemDefinition(player, packet.id(), definition);
            }, () -> {
               player.m_213846_(Component.m_237110_("message.talent_editor.configured_item_not_found", new Object[]{packet.id().toString()}));
            });
         }
      }

      context.setPacketHandled(true);
   }
}

/*
 * Sends the player's answer for an item submission session: a UUID plus a confirm flag. handle
 * queues the work with enqueueWork, then calls TalentEditorMod.SUBMISSIONS.submit when confirm is
 * true or cancel when it is false, in both cases for the sending player and that session.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SubmitItemSubmissionPacket(UUID sessionId, boolean confirm) {

   static void encode(SubmitItemSubmissionPacket value, FriendlyByteBuf buffer) {
      buffer.m_130077_(value.sessionId);
      buffer.writeBoolean(value.confirm);
   }

   static SubmitItemSubmissionPacket decode(FriendlyByteBuf buffer) {
      return new SubmitItemSubmissionPacket(buffer.m_130259_(), buffer.readBoolean());
   }

   static void handle(SubmitItemSubmissionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      ServerPlayer player = context.getSender();
      // With no sender nothing is queued, but the packet is still marked handled.
      if (player != null) {
         context.enqueueWork(() -> {
            if (packet.confirm) {
               TalentEditorMod.SUBMISSIONS.submit(player, packet.sessionId);
            } else {
               TalentEditorMod.SUBMISSIONS.cancel(player, packet.sessionId);
            }
         });
      }

      context.setPacketHandled(true);
   }
}

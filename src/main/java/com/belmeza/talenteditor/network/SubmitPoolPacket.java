/*
 * Carries a pool definition edit to the server as JSON, tagged with the revision it started from,
 * whether to commit, and a request id. handle forwards every field to DefinitionSubmissionHandler
 * with DefinitionKind.POOL.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.domain.DefinitionKind;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record SubmitPoolPacket(long baseRevision, ResourceLocation id, String json, boolean commit, long requestId) {

   /**
    * Fills requestId with 0 when only the first four fields are given.
    */
   public SubmitPoolPacket(long baseRevision, ResourceLocation id, String json, boolean commit) {
      this(baseRevision, id, json, commit, 0L);
   }

   static void encode(SubmitPoolPacket packet, FriendlyByteBuf buffer) {
      buffer.m_130103_(packet.baseRevision());
      buffer.m_130085_(packet.id());
      buffer.m_130072_(packet.json(), 131072);
      buffer.writeBoolean(packet.commit());
      buffer.m_130103_(packet.requestId());
   }

   static SubmitPoolPacket decode(FriendlyByteBuf buffer) {
      // Each read consumes the next field from the buffer, so the argument order here must stay
      // identical to the write order in encode.
      return new SubmitPoolPacket(buffer.m_130258_(), buffer.m_130281_(), buffer.m_130136_(131072), buffer.readBoolean(), buffer.m_130258_());
   }

   static void handle(SubmitPoolPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      DefinitionSubmissionHandler.handle(DefinitionKind.POOL, packet.baseRevision, packet.id, packet.json, packet.commit, packet.requestId, contextSupplier);
   }
}

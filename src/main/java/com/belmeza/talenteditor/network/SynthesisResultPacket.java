/*
 * Delivers a synthesis outcome to the client as a status, a target id and an optional detail id,
 * built from a SynthesisResult by from. encode and decode share one field order, and handle hands
 * the packet to ClientPacketHandlers on the client side only.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.synthesis.SynthesisResult;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SynthesisResultPacket(SynthesisResult.Status status, ResourceLocation target, Optional<ResourceLocation> detail) {

   public SynthesisResultPacket(SynthesisResult.Status status, ResourceLocation target, Optional<ResourceLocation> detail) {
      // A null detail becomes Optional.empty(), so encode can call isPresent without a null check.
      detail = detail == null ? Optional.empty() : detail;
      this.status = status;
      this.target = target;
      this.detail = detail;
   }

   static SynthesisResultPacket from(SynthesisResult result) {
      return new SynthesisResultPacket(result.status(), result.target(), result.detail());
   }

   static void encode(SynthesisResultPacket packet, FriendlyByteBuf buffer) {
      buffer.m_130068_(packet.status());
      buffer.m_130085_(packet.target());
      // The presence flag is written before the detail so decode knows whether a detail follows.
      buffer.writeBoolean(packet.detail().isPresent());
      packet.detail().ifPresent(buffer::m_130085_);
   }

   static SynthesisResultPacket decode(FriendlyByteBuf buffer) {
      SynthesisResult.Status status = buffer.m_130066_(SynthesisResult.Status.class);
      ResourceLocation target = buffer.m_130281_();
      // With a false flag nothing more is read, which matches encode writing no detail for an
      // empty Optional.
      Optional<ResourceLocation> detail = buffer.readBoolean() ? Optional.of(buffer.m_130281_()) : Optional.empty();
      return new SynthesisResultPacket(status, target, detail);
   }

   static void handle(SynthesisResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
      // The nested supplier keeps the ClientPacketHandlers reference inside a lambda that runs
      // only on Dist.CLIENT, so a dedicated server does not load that class.
      DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> {
         return () -> {
            ClientPacketHandlers.acceptSynthesisResult(packet);
         };
      });
      contextSupplier.get().setPacketHandled(true);
   }
}

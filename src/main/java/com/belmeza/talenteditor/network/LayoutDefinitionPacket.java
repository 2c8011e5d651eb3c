/*
 * Sends a layout definition to the client as a revision number, a resource id and a raw JSON
 * string. encode and decode keep the same field order, and handle passes the packet to the client
 * handlers only on the client.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record LayoutDefinitionPacket(long revision, ResourceLocation id, String json) {

    static void encode(LayoutDefinitionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130103_(packet.revision());
        buffer.m_130085_(packet.id());
        // encode and decode both pass 131072 to the string calls, so the two values have to be
        // changed together.
        buffer.m_130072_(packet.json(), 131072);
    }

    static LayoutDefinitionPacket decode(FriendlyByteBuf buffer) {
        return new LayoutDefinitionPacket(
                buffer.m_130258_(),
                buffer.m_130281_(),
                buffer.m_130136_(131072));
    }

    static void handle(LayoutDefinitionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.acceptLayoutDefinition(packet));
        contextSupplier.get().setPacketHandled(true);
    }
}

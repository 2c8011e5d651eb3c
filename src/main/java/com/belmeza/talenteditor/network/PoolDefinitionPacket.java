/*
 * Sends one pool definition as a revision, an id and JSON text to the client. decode reads the
 * three fields in the order encode writes them, and handle passes the packet to
 * ClientPacketHandlers only on the client.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C JSON definition of one template pool. */
public record PoolDefinitionPacket(
        long revision, ResourceLocation id, String json) {
    static void encode(
            final PoolDefinitionPacket packet, final FriendlyByteBuf buffer) {
        buffer.m_130103_(packet.revision());
        buffer.m_130085_(packet.id());
        // The 131072 limit must equal the one used in decode, or longer JSON written here could
        // not be read back.
        buffer.m_130072_(packet.json(), 131072);
    }

    static PoolDefinitionPacket decode(final FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation keeps the read order as revision, id, then JSON.
        return new PoolDefinitionPacket(
                buffer.m_130258_(), buffer.m_130281_(),
                buffer.m_130136_(131072));
    }

    static void handle(
            final PoolDefinitionPacket packet,
            final Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientPacketHandlers
                        .acceptPoolDefinition(packet));
        contextSupplier.get().setPacketHandled(true);
    }
}

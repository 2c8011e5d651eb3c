/*
 * Sends one counter definition to the client as revision, id and raw JSON, using the same layout
 * and 131072 string bound as the item definition packet. decode reads the three fields in the
 * order encode writes them. handle forwards the result to
 * ClientPacketHandlers.acceptCounterDefinition only on the client.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CounterDefinitionPacket(long revision, ResourceLocation id, String json) {
    static void encode(CounterDefinitionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130103_(packet.revision());
        buffer.m_130085_(packet.id());
        buffer.m_130072_(packet.json(), 131072);
    }

    static CounterDefinitionPacket decode(FriendlyByteBuf buffer) {
        return new CounterDefinitionPacket(
                buffer.m_130258_(),
                buffer.m_130281_(),
                buffer.m_130136_(131072)
        );
    }

    /**
     * Marking the packet handled happens outside the client-only block, so receipt on a server
     * still completes.
     */
    static void handle(CounterDefinitionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.acceptCounterDefinition(packet)
        );
        contextSupplier.get().setPacketHandled(true);
    }
}

/*
 * Sends one configured item definition to the client as raw JSON, tagged with the revision and id
 * it belongs to; the client receives it through ClientPacketHandlers. Revision, id and JSON are
 * written and read in that order, with 131072 as the string bound on both sides.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ConfiguredItemDefinitionPacket(
        long revision,
        ResourceLocation id,
        String json
) {
    static void encode(ConfiguredItemDefinitionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130103_(packet.revision());
        buffer.m_130085_(packet.id());
        buffer.m_130072_(packet.json(), 131072);
    }

    static ConfiguredItemDefinitionPacket decode(FriendlyByteBuf buffer) {
        return new ConfiguredItemDefinitionPacket(
                buffer.m_130258_(),
                buffer.m_130281_(),
                buffer.m_130136_(131072)
        );
    }

    /**
     * Delivery is limited to the client distribution, and the packet is marked handled on either
     * side.
     */
    static void handle(ConfiguredItemDefinitionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.acceptConfiguredItemDefinition(packet));
        contextSupplier.get().setPacketHandled(true);
    }
}

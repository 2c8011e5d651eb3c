/*
 * Delivers one talent definition as raw JSON text, with its id and a revision number, and passes
 * it to ClientPacketHandlers on the client only.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TalentDefinitionPacket(long revision, ResourceLocation id, String json) {
    static void encode(TalentDefinitionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130103_(packet.revision());
        buffer.m_130085_(packet.id());
        // The 131_072 character limit must equal the one in decode, or definitions that were
        // written could be refused on read.
        buffer.m_130072_(packet.json(), 131_072);
    }

    static TalentDefinitionPacket decode(FriendlyByteBuf buffer) {
        return new TalentDefinitionPacket(
                buffer.m_130258_(), buffer.m_130281_(), buffer.m_130136_(131_072));
    }

    static void handle(TalentDefinitionPacket packet, Supplier<NetworkEvent.Context> context) {
        // Off the client, the packet is only acknowledged.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.acceptTalentDefinition(packet));
        context.get().setPacketHandled(true);
    }
}

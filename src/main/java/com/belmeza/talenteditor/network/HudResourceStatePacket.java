/*
 * Carries the player's HUD resource bars from server to client. encode writes a count and then
 * each resource's fields, decode reads them back in the same order and rebuilds the record, and
 * handle passes the result to the client packet handlers only on the client. The constructor
 * copies the list and rejects more than MAX_RESOURCES entries. decode goes through that
 * constructor and through HudResourceView's, so received values are checked and normalised again.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HudResourceStatePacket(List<PlayerTalentState.HudResourceView> resources) {

    public static final int MAX_RESOURCES = 32;

    public HudResourceStatePacket {
        // Copying first means the size check and all later reads see a list the caller can no
        // longer change, and List.copyOf also rejects a null list or null entries.
        resources = List.copyOf(resources);
        if (resources.size() > MAX_RESOURCES) {
            throw new IllegalArgumentException("Too many HUD resources");
        }
    }

    static void encode(HudResourceStatePacket message, FriendlyByteBuf buffer) {
        // The count goes first so decode knows how many entries follow, and the field order below
        // must match the argument order in decode.
        buffer.m_130130_(message.resources().size());
        for (PlayerTalentState.HudResourceView resource : message.resources()) {
            buffer.m_130085_(resource.state());
            TalentViewCodec.encodeText(buffer, resource.name());
            buffer.writeDouble(resource.value());
            buffer.writeDouble(resource.maximum());
            buffer.m_130130_(resource.color());
            buffer.m_130130_(resource.order());
            buffer.writeBoolean(resource.showWhenFull());
        }
    }

    static HudResourceStatePacket decode(FriendlyByteBuf buffer) {
        // The received count is handed to TalentViewCodec.count with the MAX_RESOURCES cap before
        // it is used to size the list.
        int count = TalentViewCodec.count(buffer.m_130242_(), MAX_RESOURCES, "HUD resource");
        List<PlayerTalentState.HudResourceView> resources = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            resources.add(new PlayerTalentState.HudResourceView(
                    buffer.m_130281_(),
                    TalentViewCodec.decodeText(buffer),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.readBoolean()));
        }
        return new HudResourceStatePacket(resources);
    }

    static void handle(HudResourceStatePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        // The nested supplier runs only on the client dist, so a dedicated server never reaches
        // the client handler class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.acceptHudResourceState(message));
        contextSupplier.get().setPacketHandled(true);
    }
}

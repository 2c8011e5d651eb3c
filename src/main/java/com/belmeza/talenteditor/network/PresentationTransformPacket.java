/*
 * Sends a body transform for one player, keyed by UUID: alpha, scale, three offsets and a clear
 * flag. Fields travel in declaration order, and handle forwards the packet to
 * ClientVisualState.acceptPresentation only on the client.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientVisualState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C presentation body transform of one player. */
public record PresentationTransformPacket(
        UUID player, float alpha, float scale,
        float offsetX, float offsetY, float offsetZ, boolean clear) {
    /**
     * Seven fields in a fixed order that decode must mirror. Floats are written without any range
     * check.
     */
    static void encode(
            final PresentationTransformPacket packet, final FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.player);
        buffer.writeFloat(packet.alpha);
        buffer.writeFloat(packet.scale);
        buffer.writeFloat(packet.offsetX);
        buffer.writeFloat(packet.offsetY);
        buffer.writeFloat(packet.offsetZ);
        buffer.writeBoolean(packet.clear);
    }

    static PresentationTransformPacket decode(final FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation reads UUID, alpha, scale, offsetX, offsetY, offsetZ
        // and clear in encode order.
        return new PresentationTransformPacket(
                buffer.m_130259_(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean());
    }

    static void handle(
            final PresentationTransformPacket packet,
            final Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientVisualState.acceptPresentation(packet));
        context.get().setPacketHandled(true);
    }
}

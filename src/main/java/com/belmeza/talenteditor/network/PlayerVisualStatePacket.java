/*
 * Carries one player's render settings, alpha, scale and nameplate hiding, keyed by UUID from
 * server to client. encode and decode use the same field order, and handle forwards the packet to
 * ClientVisualState only on the client.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientVisualState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C render visuals of one player. */
public record PlayerVisualStatePacket(
        UUID player, PlayerTalentState.RenderView render) {
    static void encode(
            final PlayerVisualStatePacket value, final FriendlyByteBuf buffer) {
        buffer.m_130077_(value.player);
        buffer.writeDouble(value.render.alpha());
        buffer.writeDouble(value.render.scale());
        buffer.writeBoolean(value.render.hideNameplate());
    }

    static PlayerVisualStatePacket decode(final FriendlyByteBuf buffer) {
        // Arguments evaluate left to right, so the UUID, alpha, scale and flag are read in the
        // order encode wrote them.
        return new PlayerVisualStatePacket(buffer.m_130259_(),
                new PlayerTalentState.RenderView(buffer.readDouble(),
                        buffer.readDouble(), buffer.readBoolean()));
    }

    static void handle(
            final PlayerVisualStatePacket packet,
            final Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientVisualState.accept(packet));
        // The packet is marked handled even when no client code runs.
        context.get().setPacketHandled(true);
    }
}

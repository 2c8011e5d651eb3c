/*
 * Sends a text component with a display duration in ticks for client chat playback. The compact
 * constructor validates both values, so the same rules apply when a packet is created for sending
 * and when one is rebuilt in decode.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.PresentationChatPlayback;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C presentation chat line shown for a bounded number of ticks. */
public record PresentationChatPacket(
        Component text, int visibleTicks) {
    /**
     * Runs for every instance, including decoded ones, so bad input from the buffer throws here.
     */
    public PresentationChatPacket {
        Objects.requireNonNull(text);
        // Inclusive range 200 to 12000. For example, 199 is rejected, while 200 and 12000 are
        // accepted.
        if (visibleTicks < 200
                || visibleTicks > 12000) {
            throw new IllegalArgumentException("chat duration");
        }
    }

    static void encode(
            final PresentationChatPacket packet, final FriendlyByteBuf buffer) {
        buffer.m_130083_(packet.text());
        buffer.m_130130_(packet.visibleTicks());
    }

    static PresentationChatPacket decode(final FriendlyByteBuf buffer) {
        // Text is read before ticks, as encode wrote them, and the result passes through the
        // validating constructor.
        return new PresentationChatPacket(
                buffer.m_130238_(), buffer.m_130242_());
    }

    static void handle(
            final PresentationChatPacket packet,
            final Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> PresentationChatPlayback.accept(packet));
        context.get().setPacketHandled(true);
    }
}

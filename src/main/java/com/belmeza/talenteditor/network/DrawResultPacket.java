/*
 * Server-to-client result of a draw action: a status and, optionally, the id of the talent
 * acquired. The handler passes the decoded packet to the client handlers only on the client side.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.draw.DrawResult;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DrawResultPacket(
        DrawResult.Status status,
        Optional<ResourceLocation> acquired
) {
    public DrawResultPacket {
        // A null acquired becomes empty, so encode can always call isPresent.
        acquired = acquired == null ? Optional.empty() : acquired;
    }

    static void encode(DrawResultPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.status());
        // A presence flag comes before the id; with no talent only the status and a false flag are
        // written, and decode reads an id only when the flag is true.
        buffer.writeBoolean(packet.acquired().isPresent());
        packet.acquired().ifPresent(buffer::m_130085_);
    }

    static DrawResultPacket decode(FriendlyByteBuf buffer) {
        DrawResult.Status status = buffer.m_130066_(DrawResult.Status.class);
        Optional<ResourceLocation> acquired = buffer.readBoolean()
                ? Optional.of(buffer.m_130281_())
                : Optional.empty();
        return new DrawResultPacket(status, acquired);
    }

    static void handle(DrawResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The nested supplier is evaluated only on the client dist, so ClientPacketHandlers is not
        // touched elsewhere; the packet is marked handled in either case.
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.acceptDrawResult(packet)
        );
        contextSupplier.get().setPacketHandled(true);
    }
}

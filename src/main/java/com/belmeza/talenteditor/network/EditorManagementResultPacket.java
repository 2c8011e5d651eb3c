/*
 * Carries the server's answer to a management action to the client: the action, whether it
 * succeeded, and a detail text capped at 4096 characters. handle passes the packet to
 * ClientPacketHandlers.acceptManagementResult only on the client distribution.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.settings.EditorSettingsService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server result for an editor settings management operation. */
public record EditorManagementResultPacket(
        EditorSettingsService.ManagementAction action,
        boolean successful,
        String detail
) {
    private static final int MAX_DETAIL = 4096;

    /**
     * A null detail becomes "" and longer text keeps its first 4096 characters, which matches the
     * limit passed in encode and decode.
     */
    public EditorManagementResultPacket {
        detail = detail == null ? "" : detail;
        if (detail.length() > MAX_DETAIL) {
            detail = detail.substring(0, MAX_DETAIL);
        }
    }

    /**
     * The field order, action then flag then detail, must match decode.
     */
    static void encode(EditorManagementResultPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action());
        buffer.writeBoolean(packet.successful());
        buffer.m_130072_(packet.detail(), MAX_DETAIL);
    }

    static EditorManagementResultPacket decode(FriendlyByteBuf buffer) {
        return new EditorManagementResultPacket(
                buffer.m_130066_(EditorSettingsService.ManagementAction.class),
                buffer.readBoolean(),
                buffer.m_130136_(MAX_DETAIL)
        );
    }

    static void handle(EditorManagementResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // DistExecutor runs the handler only on Dist.CLIENT. The packet is marked handled on
        // either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.acceptManagementResult(packet));
        contextSupplier.get().setPacketHandled(true);
    }
}

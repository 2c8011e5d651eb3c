/*
 * Client request to act on a draw session, either refreshing it or selecting one offered talent.
 * The server handler routes the action to DRAWS. It refreshes attributes when the result changes
 * player state, and sends updated player state when either that state or the draw token count
 * changed. It then replies with the draw result.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.draw.DrawResult;
import com.belmeza.talenteditor.player.PlayerTalents;
import com.belmeza.talenteditor.runtime.TalentAttributeRuntime;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DrawActionPacket(Action action, UUID sessionId, ResourceLocation talentId) {
    /**
     * encode always writes talentId, so refresh fills it with this fixed id; the handler never
     * reads talentId for REFRESH.
     */
    private static final ResourceLocation NONE = new ResourceLocation("talent_editor", "none");

    public static DrawActionPacket refresh(UUID sessionId) {
        return new DrawActionPacket(Action.REFRESH, sessionId, NONE);
    }

    public static DrawActionPacket select(UUID sessionId, ResourceLocation talentId) {
        return new DrawActionPacket(Action.SELECT, sessionId, talentId);
    }

    public enum Action {
        REFRESH,
        SELECT
    }

    /**
     * Field order action, session id, talent id must match decode exactly.
     */
    static void encode(DrawActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action());
        buffer.m_130077_(packet.sessionId());
        buffer.m_130085_(packet.talentId());
    }

    static DrawActionPacket decode(FriendlyByteBuf buffer) {
        return new DrawActionPacket(
                buffer.m_130066_(Action.class),
                buffer.m_130259_(),
                buffer.m_130281_()
        );
    }

    static void handle(DrawActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            // Tokens are read before the action so a token change is noticed even when the result
            // reports no state change, e.g. 3 tokens before and 2 after still sends player state.
            int tokensBefore = PlayerTalents.drawTokens(player);
            // Any action other than REFRESH goes to select.
            DrawResult result = packet.action() == Action.REFRESH
                    ? TalentEditorMod.DRAWS.refresh(player, packet.sessionId())
                    : TalentEditorMod.DRAWS.select(player, packet.sessionId(), packet.talentId());
            if (result.changesPlayerState()) {
                // Attributes are refreshed before the player state is sent, so the state the
                // client gets already reflects them.
                TalentAttributeRuntime.refresh(player);
            }
            if (result.changesPlayerState() || tokensBefore != PlayerTalents.drawTokens(player)) {
                EditorNetwork.sendPlayerState(player, false);
            }
            EditorNetwork.sendDrawResult(player, result);
        }
        context.setPacketHandled(true);
    }
}

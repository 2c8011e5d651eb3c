/*
 * Sends a draw session snapshot and a book layout from server to client. encode writes the view's
 * scalar fields, then the rarity probabilities as a count followed by id and probability pairs,
 * then the offers through TalentViewCodec, and last the layout through PlayerTalentStatePacket.
 * decode reads the same sequence and throws on out-of-range values before building the view. The
 * client handler receives the packet only on the client side.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DrawSessionPacket(DrawSessionView view, TalentBookLayoutDefinition layout) {
    /**
     * Sessions built without a layout use TalentBookLayoutDefinition.DEFAULT.
     */
    public DrawSessionPacket(DrawSessionView view) {
        this(view, TalentBookLayoutDefinition.DEFAULT);
    }

    /**
     * Limits shared by encode and decode: 5 offers, a 1024-character pool name and 256 probability
     * entries.
     */
    private static final int MAX_OFFERS = 5;
    private static final int MAX_POOL_NAME = 1024;
    private static final int MAX_RARITY_PROBABILITIES = 256;

    static void encode(DrawSessionPacket packet, FriendlyByteBuf buffer) {
        DrawSessionView view = packet.view();
        // The offer count is checked against MAX_OFFERS before anything is written to the buffer.
        TalentViewCodec.requireSize(view.offers().size(), MAX_OFFERS, "draw offer");
        buffer.m_130077_(view.sessionId());
        buffer.m_130103_(view.definitionRevision());
        buffer.m_130085_(view.poolId());
        buffer.m_130072_(view.poolName(), MAX_POOL_NAME);
        buffer.m_130130_(view.drawTokens());
        buffer.m_130130_(view.refreshesRemaining());
        buffer.m_130130_(view.iconSize());
        buffer.writeDouble(view.luckValue());
        buffer.m_130130_(view.pityProgress());
        buffer.m_130130_(view.pityAfter());
        buffer.writeBoolean(view.pityActive());
        TalentViewCodec.requireSize(
                view.rarityProbabilities().size(),
                MAX_RARITY_PROBABILITIES,
                "rarity probability"
        );
        // Entries go out in the map's iteration order, which the view keeps as insertion order,
        // and decode rebuilds a LinkedHashMap, so the client sees the same order.
        buffer.m_130130_(view.rarityProbabilities().size());
        view.rarityProbabilities().forEach((rarity, probability) -> {
            buffer.m_130085_(rarity);
            buffer.writeDouble(probability);
        });
        buffer.m_130130_(view.offers().size());
        view.offers().forEach(talent -> TalentViewCodec.encode(buffer, talent));
        // The layout is written last, and decode reads it only after the view's fields and offers.
        PlayerTalentStatePacket.encodeLayout(buffer, packet.layout());
    }

    static DrawSessionPacket decode(FriendlyByteBuf buffer) {
        UUID sessionId = buffer.m_130259_();
        long revision = buffer.m_130258_();
        ResourceLocation poolId = buffer.m_130281_();
        String poolName = buffer.m_130136_(MAX_POOL_NAME);
        int tokens = buffer.m_130242_();
        int refreshes = buffer.m_130242_();
        int iconSize = buffer.m_130242_();
        double luck = buffer.readDouble();
        int pityProgress = buffer.m_130242_();
        int pityAfter = buffer.m_130242_();
        boolean pityActive = buffer.readBoolean();
        // Uses the same 8 to 64 iconSize range as DrawSessionView's constructor; e.g. iconSize 4
        // or 65 fails here, as do negative token, refresh or pity counts and a NaN or infinite
        // luck.
        if (tokens < 0 || refreshes < 0 || iconSize < 8 || iconSize > 64
                || pityProgress < 0 || pityAfter < 0 || !Double.isFinite(luck)) {
            throw new IllegalArgumentException("Invalid draw session values");
        }
        int probabilityCount = TalentViewCodec.count(
                buffer.m_130242_(),
                MAX_RARITY_PROBABILITIES,
                "rarity probability"
        );
        LinkedHashMap<ResourceLocation, Double> probabilities = new LinkedHashMap<>();
        for (int index = 0; index < probabilityCount; index++) {
            ResourceLocation rarity = buffer.m_130281_();
            double probability = buffer.readDouble();
            // Each probability must be finite and between 0.0 and 1.0 inclusive; nothing checks
            // that the values sum to 1.
            if (!Double.isFinite(probability) || probability < 0.0 || probability > 1.0) {
                throw new IllegalArgumentException("Invalid rarity probability");
            }
            // A repeated rarity id overwrites the earlier value but keeps the position where it
            // first appeared.
            probabilities.put(rarity, probability);
        }
        int count = TalentViewCodec.count(buffer.m_130242_(), MAX_OFFERS, "draw offer");
        ArrayList<PlayerTalentState.TalentView> offers = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            offers.add(TalentViewCodec.decode(buffer));
        }
        // Arguments are evaluated left to right, so the view is built from the fields already read
        // before decodeLayout reads the trailing layout.
        return new DrawSessionPacket(new DrawSessionView(
                sessionId,
                revision,
                poolId,
                poolName,
                tokens,
                refreshes,
                iconSize,
                luck,
                pityProgress,
                pityAfter,
                pityActive,
                probabilities,
                offers
        ), PlayerTalentStatePacket.decodeLayout(buffer));
    }

    /**
     * DistExecutor runs the client handler only on the client dist; the packet is marked handled
     * either way.
     */
    static void handle(DrawSessionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.acceptDrawSession(packet)
        );
        contextSupplier.get().setPacketHandled(true);
    }
}

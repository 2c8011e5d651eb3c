/*
 * Serializes a synthesis view: the target talent through TalentViewCodec, two flags, then up to
 * 256 cost entries. Each entry holds a type, an id, a styled name and two bounded amounts. decode
 * mirrors encode field for field, and both sides apply the same count limit and value range, so
 * they reject the same payloads.
 */
package com.belmeza.talenteditor.network;

import java.util.ArrayList;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

final class SynthesisViewCodec {
    /**
     * Inclusive upper bound for both the required and the current cost amount; zero is allowed,
     * negatives are not.
     */
    private static final long MAX_VALUE = 1_000_000_000_000L;

    private SynthesisViewCodec() {}

    static void encode(FriendlyByteBuf buffer, PlayerTalentState.SynthesisView synthesis) {
        // The size check runs before anything is written, so an oversize list fails without
        // leaving a half-written target in the buffer.
        TalentViewCodec.requireSize(synthesis.costs().size(), 256, "synthesis cost");
        TalentViewCodec.encode(buffer, synthesis.target());
        buffer.writeBoolean(synthesis.conditionMet());
        buffer.writeBoolean(synthesis.ready());
        buffer.m_130130_(synthesis.costs().size());
        for (var cost : synthesis.costs()) {
            // A bad amount throws midway, after the target and any earlier costs are already in
            // the buffer.
            if (cost.required() < 0 || cost.required() > MAX_VALUE
                    || cost.current() < 0 || cost.current() > MAX_VALUE) {
                throw new IllegalArgumentException("Synthesis cost value exceeds bounds");
            }
            buffer.m_130068_(cost.type());
            buffer.m_130085_(cost.id());
            TalentViewCodec.encodeText(buffer, cost.name());
            buffer.m_130103_(cost.required());
            buffer.m_130103_(cost.current());
        }
    }

    static PlayerTalentState.SynthesisView decode(FriendlyByteBuf buffer) {
        var target = TalentViewCodec.decode(buffer);
        boolean conditionMet = buffer.readBoolean();
        boolean ready = buffer.readBoolean();
        // count rejects a negative count or one above 256 before it sizes the list.
        int costCount = TalentViewCodec.count(buffer.m_130242_(), 256, "synthesis cost");
        var costs = new ArrayList<PlayerTalentState.SynthesisCostView>(costCount);
        for (int index = 0; index < costCount; index++) {
            var type = buffer.m_130066_(PlayerTalentState.SynthesisCostType.class);
            var id = buffer.m_130281_();
            var name = TalentViewCodec.decodeText(buffer);
            long required = buffer.m_130258_();
            long current = buffer.m_130258_();
            // These are the same bounds as in encode; for example, a current amount of
            // 1_000_000_000_001 is refused.
            if (required < 0 || required > MAX_VALUE || current < 0 || current > MAX_VALUE) {
                throw new IllegalArgumentException("Invalid synthesis cost value");
            }
            costs.add(new PlayerTalentState.SynthesisCostView(type, id, name, required, current));
        }
        return new PlayerTalentState.SynthesisView(target, conditionMet, ready, costs);
    }
}

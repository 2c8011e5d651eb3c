/*
 * Writes and reads the network form of a talent view and its styled text lines; SynthesisViewCodec
 * reuses encode, decode, encodeText, decodeText, count and requireSize. Fields go in a fixed order
 * with no tags. The optional icon and text color each follow a presence flag, and both lists are
 * prefixed by their sizes. Before writing, requireSize refuses oversize lists; on read, count
 * refuses out-of-range counts before a list is allocated.
 */
package com.belmeza.talenteditor.network;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

final class TalentViewCodec {
    /**
     * These character limits for text, attribute operation and formula strings are each passed to
     * both the write and the matching read, so the two stay equal.
     */
    private static final int MAX_TEXT = 1_024;
    private static final int MAX_OPERATION = 32;
    private static final int MAX_FORMULA = 512;

    private TalentViewCodec() {}

    static void encode(FriendlyByteBuf buffer, PlayerTalentState.TalentView talent) {
        // Both list checks run before any field is written.
        requireSize(talent.description().size(), 64, "description");
        requireSize(talent.attributeEffects().size(), 256, "attribute effect");
        buffer.m_130085_(talent.id());
        encodeText(buffer, talent.name());
        buffer.m_130085_(talent.rarity());
        encodeText(buffer, talent.rarityName());
        buffer.writeInt(talent.rarityColor());
        // The presence flag comes first; decode reads the icon only when it is true.
        buffer.writeBoolean(talent.icon().isPresent());
        talent.icon().ifPresent(buffer::m_130085_);
        buffer.writeBoolean(talent.defined());
        buffer.writeBoolean(talent.available());
        buffer.writeBoolean(talent.showGeneratedEffects());
        buffer.m_130130_(talent.description().size());
        for (var line : talent.description()) {
            encodeText(buffer, line);
        }
        buffer.m_130130_(talent.attributeEffects().size());
        for (var effect : talent.attributeEffects()) {
            buffer.m_130085_(effect.attribute());
            buffer.writeDouble(effect.amount());
            buffer.m_130072_(effect.operation(), MAX_OPERATION);
            buffer.writeBoolean(effect.showInDescription());
            buffer.m_130072_(effect.formula(), MAX_FORMULA);
        }
    }

    static PlayerTalentState.TalentView decode(FriendlyByteBuf buffer) {
        var id = buffer.m_130281_();
        var name = decodeText(buffer);
        var rarity = buffer.m_130281_();
        var rarityName = decodeText(buffer);
        int rarityColor = buffer.readInt();
        Optional<ResourceLocation> icon = buffer.readBoolean()
                ? Optional.of(buffer.m_130281_()) : Optional.empty();
        boolean defined = buffer.readBoolean();
        boolean available = buffer.readBoolean();
        boolean showGeneratedEffects = buffer.readBoolean();
        // A count of 65 here throws, matching the 64 limit used by encode.
        int lineCount = count(buffer.m_130242_(), 64, "description");
        var description = new ArrayList<PlayerTalentState.StyledTextView>(lineCount);
        for (int index = 0; index < lineCount; index++) {
            description.add(decodeText(buffer));
        }
        int effectCount = count(buffer.m_130242_(), 256, "attribute effect");
        var effects = new ArrayList<PlayerTalentState.AttributeEffectView>(effectCount);
        for (int index = 0; index < effectCount; index++) {
            // Constructor arguments are evaluated left to right, so the reads follow the order
            // encode wrote them: attribute, amount, operation, flag, then formula.
            effects.add(new PlayerTalentState.AttributeEffectView(
                    buffer.m_130281_(), buffer.readDouble(), buffer.m_130136_(MAX_OPERATION),
                    buffer.readBoolean(), buffer.m_130136_(MAX_FORMULA)));
        }
        return new PlayerTalentState.TalentView(
                id, name, rarity, rarityName, rarityColor, icon, defined, available,
                showGeneratedEffects, description, effects);
    }

    /**
     * Unlike requireSize, this also rejects negative values, which a decoded count can hold; for
     * example, count(-1, 64, "description") throws "Invalid description count: -1".
     */
    static int count(int value, int maximum, String type) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Invalid " + type + " count: " + value);
        }
        return value;
    }

    static void requireSize(int value, int maximum, String type) {
        if (value > maximum) {
            throw new IllegalArgumentException(type + " count exceeds " + maximum);
        }
    }

    static void encodeText(FriendlyByteBuf buffer, PlayerTalentState.StyledTextView text) {
        buffer.m_130072_(text.literal(), MAX_TEXT);
        buffer.m_130072_(text.translation(), MAX_TEXT);
        // A null color is sent as false with no integer, so decode returns null again.
        buffer.writeBoolean(text.color() != null);
        if (text.color() != null) {
            buffer.writeInt(text.color());
        }
        buffer.writeBoolean(text.bold());
        buffer.writeBoolean(text.italic());
    }

    static PlayerTalentState.StyledTextView decodeText(FriendlyByteBuf buffer) {
        String literal = buffer.m_130136_(MAX_TEXT);
        String translation = buffer.m_130136_(MAX_TEXT);
        Integer color = buffer.readBoolean() ? Integer.valueOf(buffer.readInt()) : null;
        // Left-to-right argument evaluation reads bold before italic, matching the write order.
        return new PlayerTalentState.StyledTextView(
                literal, translation, color, buffer.readBoolean(), buffer.readBoolean());
    }
}

// Stand-in for Minecraft's numeric tags (ByteTag 1, IntTag 3, LongTag 4, DoubleTag 6): one number with its type id.
package net.minecraft.nbt;

/**
 * One class stands for the game's separate ByteTag, IntTag, LongTag and DoubleTag, told apart only
 * by id.
 */
final class NumericTag implements Tag {
    static final byte BYTE = 1;
    static final byte INT = 3;
    static final byte LONG = 4;
    static final byte DOUBLE = 6;

    private final byte id;
    final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return switch (id) {
            case BYTE -> value + "b";
            case LONG -> value + "L";
            case DOUBLE -> value + "d";
            default -> value.toString();
        };
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof NumericTag tag && id == tag.id && value.equals(tag.value);
    }

    @Override
    public int hashCode() {
        return 31 * id + value.hashCode();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}

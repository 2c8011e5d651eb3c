// Stand-in for Minecraft's StringTag (type 8).
package net.minecraft.nbt;

public final class StringTag implements Tag {
    static final byte ID = 8;

    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    /** valueOf. */
    public static StringTag m_129297_(String value) {
        return new StringTag(value);
    }

    @Override
    public byte m_7060_() {
        return ID;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof StringTag tag && value.equals(tag.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Always double-quoted; Minecraft single-quotes text whose first quote mark is a double
        // quote.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

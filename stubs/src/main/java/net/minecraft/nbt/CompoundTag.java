// Stand-in for Minecraft's CompoundTag (type 10): named tags, with getters defaulting to 0 / "" / false / empty.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    static final byte ID = 10;
    /** The "any number" type of contains(key, type). */
    private static final int ANY_NUMERIC = 99;

    private final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {
    }

    /** getUUID: the UUID stored as four ints. */
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag array) || array.values.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with 4 ints, but found " + tags.get(key) + ".");
        }
        int[] v = array.values;
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** putUUID. */
    public void m_128362_(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /** hasUUID. */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.values.length == 4;
    }

    /** putDouble. */
    public void m_128347_(String key, double value) {
        tags.put(key, new NumericTag(NumericTag.DOUBLE, value));
    }

    /** putLong. */
    public void m_128356_(String key, long value) {
        tags.put(key, new NumericTag(NumericTag.LONG, value));
    }

    /** putString. */
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    /** put: stores the tag, returns the one it replaces. */
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, Objects.requireNonNull(tag, () -> "Invalid null NBT value with key " + key));
    }

    /** putBoolean: a byte 1 or 0. */
    public void m_128379_(String key, boolean value) {
        tags.put(key, new NumericTag(NumericTag.BYTE, (byte) (value ? 1 : 0)));
    }

    /** putInt. */
    public void m_128405_(String key, int value) {
        tags.put(key, new NumericTag(NumericTag.INT, value));
    }

    /** getAllKeys. */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** getList(key, elementType): the list, or a new empty one when missing or its elements have another type. */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType == elementType)) {
            return list;
        }
        return new ListTag();
    }

    /** get: the tag stored under the key, or null. */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** contains. */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(key, type): whether the key holds that type (99 = any number). */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.m_7060_() == type || type == ANY_NUMERIC && tag instanceof NumericTag);
    }

    /** getInt. */
    public int m_128451_(String key) {
        return number(key).intValue();
    }

    /** getLong. */
    public long m_128454_(String key) {
        return number(key).longValue();
    }

    /** isEmpty. */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    /** getDouble. */
    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    /** getString. */
    public String m_128461_(String key) {
        return m_128425_(key, StringTag.ID) ? tags.get(key).m_7916_() : "";
    }

    /** getCompound: the stored compound (not a copy), or a new empty one. */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** getBoolean: a non-zero byte. */
    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    /** remove. */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag numeric ? numeric.value : 0;
    }

    @Override
    public byte m_7060_() {
        return ID;
    }

    @Override
    public Tag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    @Override
    public String m_7916_() {
        return tags.entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}

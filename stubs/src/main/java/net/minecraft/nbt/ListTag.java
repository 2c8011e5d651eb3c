// Stand-in for Minecraft's ListTag (type 9): a list whose elements all have one type, fixed by the first one added.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ListTag extends CollectionTag<Tag> {
    static final byte ID = 9;

    private final List<Tag> list = new ArrayList<>();
    /** The element type id; 0 while the list is empty. */
    byte elementType;

    public ListTag() {
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        checkType(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        list.add(index, tag);
        modCount++;
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        modCount++;
        if (list.isEmpty()) {
            elementType = 0;
        }
        return old;
    }

    /** getCompound(index): the compound there, or a new empty one. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** getString(index): the text there (a non-string element as SNBT), or "". */
    public String m_128778_(int index) {
        return index >= 0 && index < list.size() ? list.get(index).m_7916_() : "";
    }

    private void checkType(Tag tag) {
        if (elementType == 0) {
            elementType = tag.m_7060_();
        } else if (tag.m_7060_() != elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + elementType);
        }
    }

    @Override
    public byte m_7060_() {
        return ID;
    }

    @Override
    public Tag m_6426_() {
        ListTag copy = new ListTag();
        list.forEach(tag -> copy.add(tag.m_6426_()));
        return copy;
    }

    @Override
    public String m_7916_() {
        return list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}

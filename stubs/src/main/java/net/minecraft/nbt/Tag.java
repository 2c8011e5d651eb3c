// Stand-in for Minecraft's NBT Tag: a typed value with the vanilla type ids (1 byte .. 8 string, 9 list, 10 compound, ...).
package net.minecraft.nbt;

public interface Tag {
    /** getId: the type id. */
    byte m_7060_();

    /** copy: a deep copy. */
    Tag m_6426_();

    /** getAsString: the raw text of a string tag, the SNBT text of any other. */
    String m_7916_();
}

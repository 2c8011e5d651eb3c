// Stand-in for Minecraft's PackCompatibility: whether a pack's pack_format fits the game (1.20.1: format 15).
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD, TOO_NEW, COMPATIBLE;

    /** The pack format of Minecraft 1.20.1, for data packs and resource packs alike. */
    private static final int CURRENT_FORMAT = 15;

    /** isCompatible. */
    public boolean m_10489_() {
        return this == COMPATIBLE;
    }

    /** forFormat: the compatibility of a pack declaring this pack_format. */
    public static PackCompatibility m_143882_(int format) {
        return format < CURRENT_FORMAT ? TOO_OLD : format > CURRENT_FORMAT ? TOO_NEW : COMPATIBLE;
    }
}

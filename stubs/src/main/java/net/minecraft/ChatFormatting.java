// Stand-in for Minecraft's ChatFormatting: the two text colours the mod uses, with their RGB values.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    /** getColor: the RGB of this colour. */
    public Integer m_126665_() {
        return color;
    }
}

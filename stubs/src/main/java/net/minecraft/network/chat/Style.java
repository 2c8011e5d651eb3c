// Stand-in for Minecraft's Style: text colour, bold and italic (null meaning "not set"), immutable.
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    /** EMPTY: nothing set. */
    public static final Style f_131099_ = new Style(null, null, null);

    final Integer color;
    final Boolean bold;
    final Boolean italic;

    Style(Integer color, Boolean bold, Boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    /** withColor(rgb). */
    public Style m_178520_(int rgb) {
        return new Style(rgb, bold, italic);
    }

    /** withBold. */
    public Style m_131136_(Boolean bold) {
        return new Style(color, bold, italic);
    }

    /** withItalic. */
    public Style m_131155_(Boolean italic) {
        return new Style(color, bold, italic);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style style && Objects.equals(color, style.color)
                && Objects.equals(bold, style.bold) && Objects.equals(italic, style.italic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? null : String.format("#%06X", color)) + ", bold=" + bold + ", italic=" + italic + "}";
    }
}

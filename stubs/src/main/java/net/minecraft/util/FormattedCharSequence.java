// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text, here just its characters.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY: the empty line. */
    FormattedCharSequence f_13691_ = () -> "";

    /** The characters of the line (stand-in plumbing; the game visits styled code points instead). */
    String text();
}

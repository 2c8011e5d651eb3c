// Stand-in for Minecraft's Font: every character is 6 px wide and a line 9 px high; nothing is rasterised.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHARACTER_WIDTH = 6;

    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(String) */
    public int m_92895_(String text) {
        return text.length() * CHARACTER_WIDTH;
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** plainSubstrByWidth: the longest start of the text no wider than maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / CHARACTER_WIDTH));
    }

    /**
     * split: word-wraps the text to lines no wider than maxWidth, breaking at the last space that
     * fits (or inside a word longer than a line) and at every line feed.
     */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        int maxCharacters = Math.max(1, maxWidth / CHARACTER_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > maxCharacters) {
                int space = rest.lastIndexOf(' ', maxCharacters);
                if (space <= 0) {
                    lines.add(line(rest.substring(0, maxCharacters)));
                    rest = rest.substring(maxCharacters);
                } else {
                    lines.add(line(rest.substring(0, space)));
                    rest = rest.substring(space + 1);
                }
            }
            lines.add(line(rest));
        }
        return lines;
    }

    private static FormattedCharSequence line(String text) {
        return () -> text;
    }
}

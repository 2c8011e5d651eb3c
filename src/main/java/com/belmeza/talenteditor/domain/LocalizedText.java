/*
 * Holds text as a literal or a translation key, with an optional colour and bold and italic flags,
 * and builds a styled chat component from it.
 */
package com.belmeza.talenteditor.domain;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public record LocalizedText(String literal, String translation, Integer color, boolean bold, boolean italic) {
    /**
     * Nulls become empty strings, so the isBlank checks below never see null.
     */
    public LocalizedText { literal = literal == null ? "" : literal; translation = translation == null ? "" : translation; }
    public String fallbackText() { return literal.isBlank() ? translation : literal; }
    public MutableComponent component() {
        // A blank literal falls back to the translation key, matching fallbackText.
        MutableComponent result = literal.isBlank() ? Component.m_237115_(translation) : Component.m_237113_(literal);
        // The colour is masked to its low 24 bits. A null colour skips the colour step and keeps
        // only bold and italic.
        return result.m_130938_(style -> { Style updated = style.m_131136_(bold).m_131155_(italic); return color == null ? updated : updated.m_178520_(color & 0x00FFFFFF); });
    }
}

// Stand-in for Minecraft's EditBox: a one-line text field with a cursor and selection, typed into while focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean isEditable = true;
    /** The first character shown; the box scrolls so the cursor stays in view. */
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue: cut to the maximum length, cursor at the end. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length());
        onValueChange();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setResponder: told the new value after every change. */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.isEditable = editable;
    }

    /** setMaxLength: a longer value is cut. */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange();
        }
    }

    /** setHint: shown while the box is empty and not focused. */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** insertText: replaces the selection, dropping characters chat does not allow and any past the maximum length. */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                allowed.append(c);
            }
        }
        String inserted = allowed.toString();
        int room = maxLength - value.length() + (end - start);
        if (inserted.length() > room) {
            inserted = inserted.substring(0, Math.max(0, room));
        }
        value = new StringBuilder(value).replace(start, end, inserted).toString();
        moveCursorTo(start + inserted.length());
        onValueChange();
    }

    /** charTyped: an allowed character goes in at the cursor of a focused, editable box. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint)) {
            return false;
        }
        m_94164_(Character.toString(codePoint));
        return true;
    }

    /**
     * keyPressed: Ctrl+A selects all; Backspace and Delete remove a character or the selection;
     * arrows, Home and End move the cursor.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (Screen.m_96637_() && keyCode == 65) {
            moveCursorTo(value.length());
            highlightPos = 0;
            return true;
        }
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> moveCursorTo(cursorPos + 1);
            case 263 -> moveCursorTo(cursorPos - 1);
            case 268 -> moveCursorTo(0);
            case 269 -> moveCursorTo(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    /** onClick: the cursor goes to the clicked character. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        moveCursorTo(font.m_92834_(shown, (int) Math.floor(mouseX) - m_252754_() - 4).length() + displayPos);
    }

    /** renderWidget: the shown part of the value, or the hint while empty and unfocused. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int color = isEditable ? 0xE0E0E0 : 0x707070;
        int textX = m_252754_() + 4;
        int textY = m_252907_() + (f_93619_ - 8) / 2;
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        graphics.m_280056_(font, shown, textX, textY, color, true);
        if (hint != null && shown.isEmpty() && !m_93696_()) {
            graphics.m_280614_(font, hint, textX, textY, color, true);
        }
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && isEditable;
    }

    /** Removes the selection, or the count characters before (negative) or after the cursor. */
    private void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            m_94164_("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(other, cursorPos);
        int end = Math.max(other, cursorPos);
        if (start == end) {
            return;
        }
        value = value.substring(0, start) + value.substring(end);
        moveCursorTo(start);
        onValueChange();
    }

    /** Moves the cursor, and the selection's other end with it. */
    private void moveCursorTo(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
        highlightPos = cursorPos;
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) {
            displayPos = cursorPos;
        } else if (font.m_92895_(value.substring(displayPos, cursorPos)) > innerWidth()) {
            displayPos = cursorPos - font.m_92834_(value.substring(0, cursorPos), innerWidth()).length();
        }
    }

    private int innerWidth() {
        return f_93618_ - 8;
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    /** SharedConstants.isAllowedChatCharacter: no section sign, control character or DEL. */
    private static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}

// Stand-in for Minecraft's MultiLineEditBox: a multi-line text value drawn word-wrapped, or its placeholder while empty.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    /** getValue */
    public String m_239249_() {
        return value;
    }

    /** setValue */
    public void m_240159_(String value) {
        // The value is stored as given, unlike Minecraft, which applies its character limit and
        // tells the value listener.
        this.value = value;
    }

    /** renderWidget */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && !m_93696_()) {
            graphics.m_280554_(font, placeholder, m_252754_() + 4, m_252907_() + 4, f_93618_ - 8, 0xCCE0E0E0);
        } else {
            graphics.m_280554_(font, Component.m_237113_(value), m_252754_() + 4, m_252907_() + 4, f_93618_ - 8, 0xFFE0E0E0);
        }
    }
}

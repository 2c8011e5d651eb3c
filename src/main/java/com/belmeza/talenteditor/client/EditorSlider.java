/*
 * Paints a slider in the editor's palette instead of the inherited look. The track and the grab
 * point follow f_93577_, and the label is centred near the top edge. The colours are the same
 * values as EditorTheme's SURFACE, BORDER, ACCENT, TEXT and MUTED.
 */
package com.belmeza.talenteditor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

abstract class EditorSlider extends AbstractSliderButton {
    EditorSlider(int x, int y, int width, int height, Component label, double value) {
        super(x, y, width, height, label, value);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float frameTime) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF17293C);
        // The grab point is inset 4 pixels at each end, so the travel is f_93618_ - 8; for example
        // f_93618_ = 108 and f_93577_ = 0.5 give 4 + round(0.5 * 100) = 54 pixels from the left
        // edge.
        int grabX = m_252754_() + 4 + (int) Math.round(f_93577_ * (f_93618_ - 8));
        // Draws the whole 2-pixel track in the border colour first, then overdraws the part left
        // of the grab point in the accent colour, so that part reads as filled.
        graphics.m_280509_(m_252754_() + 4, m_252907_() + f_93619_ - 5, m_252754_() + f_93618_ - 4,
                m_252907_() + f_93619_ - 3, 0xFF324A62);
        graphics.m_280509_(m_252754_() + 4, m_252907_() + f_93619_ - 5, grabX, m_252907_() + f_93619_ - 3, 0xFF7DCAD6);
        // The knob is 4 pixels wide and 6 tall, centred on grabX, and reaches 1 pixel above the
        // bottom edge.
        graphics.m_280509_(grabX - 2, m_252907_() + f_93619_ - 7, grabX + 2, m_252907_() + f_93619_ - 1, 0xFF7DCAD6);
        EditorTheme.outline(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_,
                m_198029_() ? 0xFF7DCAD6 : 0xFF324A62);
        Font font = Minecraft.m_91087_().f_91062_;
        // The text is centred by subtracting its measured width from f_93618_ and halving, and it
        // is dimmed to the muted colour when f_93623_ is false.
        graphics.m_280614_(font, m_6035_(), m_252754_() + (f_93618_ - font.m_92852_(m_6035_())) / 2,
                m_252907_() + 3, f_93623_ ? 0xFFE6EEF7 : 0xFF9AAFC4, false);
    }
}

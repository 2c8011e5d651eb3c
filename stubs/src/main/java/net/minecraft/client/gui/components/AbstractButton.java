// Stand-in for Minecraft's AbstractButton: a widget pressed by a click or by Enter/Space while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    /** renderWidget: the message, white when active and grey when not. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int color = f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        m_280372_(graphics, Minecraft.m_91087_().f_91062_, 2, color | Math.round(f_93625_ * 255.0F) << 24);
    }

    /** onClick: presses the button. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    /** keyPressed: Enter, Space or keypad Enter press an active, visible button. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_ || keyCode != 257 && keyCode != 32 && keyCode != 335) {
            return false;
        }
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5691_();
        return true;
    }
}

// Stand-in for Minecraft's GuiGraphics: draws nothing, but records every string drawn so the text of a frame can be read.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawnStrings = new ArrayList<>();

    /** The non-empty strings drawn so far, in drawing order (stand-in plumbing: "the text the screen draws"). */
    public List<String> drawnStrings() {
        return Collections.unmodifiableList(drawnStrings);
    }

    /** drawString(String, x, y, color, shadow): returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        if (!text.isEmpty()) {
            drawnStrings.add(text);
        }
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString(Component, ...) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawString(FormattedCharSequence, ...) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.text(), x, y, color, shadow);
    }

    /** drawCenteredString(Component): centred on x, with shadow. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** drawCenteredString(String) */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString(FormattedCharSequence) */
    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        m_280137_(font, text.text(), x, y, color);
    }

    /** drawWordWrap: one line per wrapped line, a line height apart. */
    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            m_280649_(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    /** renderTooltip(Component, mouseX, mouseY) */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        m_280056_(font, text.getString(), mouseX + 12, mouseY - 12, 0xFFFFFFFF, true);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    /** renderOutline */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** setColor */
    public void m_280246_(float red, float green, float blue, float alpha) {
    }

    /** flush */
    public void m_280262_() {
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    /** disableScissor */
    public void m_280618_() {
    }
}

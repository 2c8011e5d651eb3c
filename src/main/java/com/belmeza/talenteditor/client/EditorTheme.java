/*
 * Holds the client editor's ARGB colour constants and static painters that every editor screen
 * shares, built from rectangle fills and a one-pixel outline. panel, modalPanel and row each stack
 * fills in a set order, so later layers cover earlier ones. tone maps a button's translation key
 * suffix to a colour role that EditorWidgets uses when styling buttons.
 */
package com.belmeza.talenteditor.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Centralizes the client editor's palette and shared drawing helpers. */
final class EditorTheme {
    static final int TEXT = 0xFFE6EEF7;
    static final int MUTED = 0xFF9AAFC4;
    static final int ACCENT = 0xFF7DCAD6;
    static final int BORDER = 0xFF324A62;
    static final int SURFACE = 0xFF17293C;
    static final int HOVER = 0xFF28465F;
    static final int SELECTED = 0xFF264F64;
    static final int SUCCESS = 0xFF98D6B0;
    static final int WARNING = 0xFFE8C383;
    /**
     * This is 2 more than the 26-pixel height that definitionRow paints.
     */
    static final int DEFINITION_ROW_HEIGHT = 28;
    static final int ERROR = 0xFFF09B9B;

    enum Tone { NORMAL, PRIMARY, DANGER }

    private EditorTheme() {}

    /**
     * Layers a vertical gradient, a 20-pixel header with a border line on its last row, a
     * translucent content area inset 8 pixels between y 25 and height - 36, and a footer from
     * height - 34 with a border line just above it.
     */
    static void background(GuiGraphics graphics, int width, int height) {
        graphics.m_280024_(0, 0, width, height, 0xFF0D1725, 0xFF15283A);
        graphics.m_280509_(0, 0, width, 20, 0xFF0F1D2D);
        graphics.m_280509_(0, 19, width, 20, BORDER);
        graphics.m_280509_(8, 25, width - 8, height - 36, 0xB0101E2E);
        graphics.m_280509_(0, height - 34, width, height, 0xFF0F1D2D);
        graphics.m_280509_(0, height - 35, width, height - 34, BORDER);
    }

    static void title(GuiGraphics graphics, Font font, Component title, int width) {
        // The title is clipped to the width less 36 pixels, with at least 1 pixel so a tiny screen
        // never passes zero or a negative width, and then centred at y 7.
        String text = font.m_92834_(title.getString(), Math.max(1, width - 36));
        graphics.m_280137_(font, text, width / 2, 7, TEXT);
    }

    /**
     * Checks the primary suffixes before the danger suffixes, and any key that matches neither,
     * including the empty string, yields NORMAL; for example "gui.done" gives PRIMARY, "x.discard"
     * gives DANGER and "gui.cancel" gives NORMAL.
     */
    static Tone tone(String translationKey) {
        if (translationKey.equals("gui.done")
                || translationKey.endsWith(".save")
                || translationKey.endsWith(".apply")
                || translationKey.endsWith(".new_talent")
                || translationKey.endsWith(".create")) {
            return Tone.PRIMARY;
        }
        if (translationKey.endsWith(".delete")
                || translationKey.endsWith(".remove")
                || translationKey.endsWith(".delete.confirm")
                || translationKey.endsWith(".remove_effect")
                || translationKey.endsWith(".discard")) {
            return Tone.DANGER;
        }
        return Tone.NORMAL;
    }

    /**
     * Draws a one-pixel border inside the given box: the top and bottom lines span the full width,
     * and the side lines skip the corner rows so no pixel is painted twice. A zero or negative
     * size draws nothing.
     */
    static void outline(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y + 1, x + 1, y + height - 1, color);
        graphics.m_280509_(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    static void row(GuiGraphics graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
        // A selected row takes the selected colour even while it is hovered.
        graphics.m_280509_(x, y, x + width, y + height,
                selected ? SELECTED : hovered ? HOVER : SURFACE);
        if (selected) {
            graphics.m_280509_(x, y, x + 2, y + height, ACCENT);
        }
        // The 1-pixel bottom line separates rows stacked directly on top of each other.
        graphics.m_280509_(x, y + height - 1, x + width, y + height, BORDER);
    }

    static void definitionRow(GuiGraphics graphics, Font font, int x, int y, int width,
            boolean selected, boolean hovered, String title, String detail, int titleColor) {
        row(graphics, x, y, width, 26, selected, hovered);
        // Title and detail share the width less 8 pixels of padding on each side, clamped to at
        // least 1; the title sits at y + 3 and the muted detail at y + 15.
        int textWidth = Math.max(1, width - 16);
        graphics.m_280056_(font, font.m_92834_(title, textWidth), x + 8, y + 3, titleColor, false);
        graphics.m_280056_(font, font.m_92834_(detail, textWidth), x + 8, y + 15, MUTED, false);
    }

    static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The shadow is filled first and offset by 2, so the surface drawn next leaves it visible
        // only along the right and bottom edges.
        graphics.m_280509_(x + 2, y + 2, x + width + 2, y + height + 2, 0x30000000);
        graphics.m_280509_(x, y, x + width, y + height, SURFACE);
        outline(graphics, x, y, width, height, BORDER);
    }

    /** Draws an opaque raised surface for modal overlays. */
    static void modalPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.m_280509_(x + 3, y + 3, x + width + 3, y + height + 3, 0xB0000000);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF152638);
        outline(graphics, x, y, width, height, BORDER);
        // The accent strip is inset by 1 on each side so the outline's side lines stay visible,
        // and it overdraws the top outline row.
        graphics.m_280509_(x + 1, y, x + width - 1, y + 2, ACCENT);
    }

    static void selectedTab(GuiGraphics graphics, int x, int y, int width) {
        // Draws a 2-pixel underline at y + 18 to y + 20, inset 2 pixels from each side of the tab.
        graphics.m_280509_(x + 2, y + 18, x + width - 2, y + 20, ACCENT);
    }
}

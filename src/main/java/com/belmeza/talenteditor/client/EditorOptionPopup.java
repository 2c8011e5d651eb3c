/*
 * Draws and drives a modal list chooser above its owning screen, which forwards render, click,
 * scroll and key events to it. open stores a title, a copy of the choices, a callback and an
 * optional per-row enabled test. Every input method returns false while closed and true while
 * open, so the owner passes an event on only when the popup has not taken it. Choosing an enabled
 * row closes the popup and hands its index to the callback.
 */
package com.belmeza.talenteditor.client;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class EditorOptionPopup {
    /**
     * Vertical pitch of one row in pixels, shared by visible(), top() and the click-to-row math,
     * so changing it moves hit testing together with the drawing.
     */
    private static final int ROW = 22;
    private Component title = Component.m_237119_();
    private List<Component> choices = List.of();
    private IntConsumer select = index -> {
    };
    private int selected;
    private int scroll;
    private boolean open;

    /**
     * Rows failing this test are drawn grey and can be highlighted but not chosen; the default
     * accepts every row.
     */
    private IntPredicate enabled = index -> true;

    void open(Component title, List<? extends Component> choices, int selected, IntConsumer select,
            int screenHeight) {
        open(title, choices, selected, select, screenHeight, index -> true);
    }

    void open(Component title, List<? extends Component> choices, int selected,
            IntConsumer select, int screenHeight, IntPredicate enabled) {
        // An empty list leaves the popup closed and keeps whatever state an earlier open left
        // behind.
        if (choices.isEmpty()) {
            return;
        }
        this.title = title;
        this.choices = List.copyOf(choices);
        this.selected = Math.max(0, Math.min(choices.size() - 1, selected));
        this.select = select;
        open = true;
        this.enabled = enabled;
        int visible = visible(screenHeight);
        // Starts the window with the selection near its middle, clamped to the list: 30 choices,
        // 10 visible rows and selected 20 give max(0, min(20, 15)) = 15, so rows 15 to 24 show.
        scroll = Math.max(0, Math.min(choices.size() - visible, this.selected - visible / 2));
    }

    boolean isOpen() {
        return open;
    }

    void render(GuiGraphics g, Font font, int screenWidth, int screenHeight) {
        if (!open) {
            return;
        }
        int visible = visible(screenHeight);
        int width = Math.min(430, screenWidth - 32);
        int x = (screenWidth - width) / 2;
        int top = top(screenHeight, visible);
        g.m_280262_();
        g.m_280168_().m_85836_();
        // Pushed forward in depth inside its own pose push, which is popped at the end, so the
        // overlay draws over the owner's widgets.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        g.m_280509_(0, 0, screenWidth, screenHeight, 0x99000000);
        EditorTheme.modalPanel(g, x - 7, top - 7, width + 14, 35 + visible * ROW);
        for (int row = 0; row < visible; row++) {
            int index = scroll + row;
            if (index >= choices.size()) {
                break;
            }
            int y = top + 23 + row * ROW;
            EditorTheme.row(g, x, y - 2, width, 20, index == selected, false);
        }
        if (choices.size() > visible) {
            int scrollX = x + width - 4;
            int scrollTop = top + 23;
            int scrollHeight = visible * ROW;
            g.m_280509_(scrollX, scrollTop, scrollX + 3, scrollTop + scrollHeight, 0xFF344454);
            // Thumb length is proportional to the visible share, at least 10: 30 choices, 10
            // visible and 220 px give 73 px, and its offset runs from 0 at scroll 0 to 147 at
            // scroll 20.
            int thumb = Math.max(10, scrollHeight * visible / choices.size());
            int offset = (scrollHeight - thumb) * scroll / Math.max(1, choices.size() - visible);
            g.m_280509_(scrollX, scrollTop + offset, scrollX + 3, scrollTop + offset + thumb, 0xFF7DCAD6);
        }
        g.m_280262_();
        g.m_280653_(font, title, screenWidth / 2, top, 0xFFE6EEF7);
        for (int row = 0; row < visible; row++) {
            int index = scroll + row;
            if (index >= choices.size()) {
                break;
            }
            int y = top + 23 + row * ROW;
            g.m_280056_(font, font.m_92834_(choices.get(index).getString(), width - 16), x + 8, y + 3,
                    !enabled.test(index) ? 0xFF657383 : index == selected ? 0xFFE6EEF7 : 0xFF9AAFC4, false);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    boolean mouseClicked(double mouseX, double mouseY, int button, int screenWidth, int screenHeight) {
        if (!open) {
            return false;
        }
        // Any button other than 0 dismisses without choosing and still counts as handled.
        if (button != 0) {
            open = false;
            return true;
        }
        int visible = visible(screenHeight);
        int width = Math.min(430, screenWidth - 32);
        int x = (screenWidth - width) / 2;
        int top = top(screenHeight, visible);
        // Converts y to a window row below the 23 px title band; any point outside the list
        // rectangle is treated as a dismissing click.
        int row = (int) ((mouseY - top - 23.0) / ROW);
        if (mouseX < x || mouseX >= x + width || mouseY < top + 23 || row < 0 || row >= visible
                || scroll + row >= choices.size()) {
            open = false;
        } else {
            int chosen = scroll + row;
            // A disabled row only moves the highlight and keeps the popup open.
            if (!enabled.test(chosen)) {
                selected = chosen;
                return true;
            }
            open = false;
            select.accept(chosen);
        }
        return true;
    }

    boolean mouseScrolled(double delta, int screenHeight) {
        if (!open) {
            return false;
        }
        scroll = Math.max(0, Math.min(
                Math.max(0, choices.size() - visible(screenHeight)),
                scroll - (int) Math.signum(delta) * 3));
        return true;
    }

    boolean keyPressed(int key, int screenHeight) {
        if (!open) {
            return false;
        }
        // 256 closes without choosing, 264 and 265 step the highlight one row, 257 and 335 confirm
        // it; every other key is swallowed as well.
        if (key == 256) {
            open = false;
        } else if (key == 265 || key == 264) {
            selected = Math.max(0, Math.min(choices.size() - 1, selected + (key == 264 ? 1 : -1)));
            // Keeps the highlight inside the window: scroll is first pulled up to the selection,
            // then pushed down so the selection sits at most on the last visible row.
            scroll = Math.max(0, Math.min(scroll, selected));
            scroll = Math.max(scroll, selected - visible(screenHeight) + 1);
        } else if (key == 257 || key == 335) {
            int chosen = selected;
            if (!enabled.test(chosen)) {
                return true;
            }
            open = false;
            select.accept(chosen);
        }
        return true;
    }

    private int visible(int screenHeight) {
        // Rows that fit after an 80 px margin, capped by the choice count and at least 1: a height
        // of 300 gives 220 / 22 = 10 rows.
        return Math.max(1, Math.min(choices.size(), (screenHeight - 80) / ROW));
    }

    private int top(int screenHeight, int visible) {
        // Centers the title band plus rows, never above y 18: height 300 with 10 rows gives (300 -
        // 250) / 2 = 25.
        return Math.max(18, (screenHeight - (30 + visible * ROW)) / 2);
    }
}

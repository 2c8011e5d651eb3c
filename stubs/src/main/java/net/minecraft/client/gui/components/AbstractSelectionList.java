// Stand-in for Minecraft's AbstractSelectionList: a vertically scrolling list of fixed-height entries, one of them selected.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerEventHandler
        implements Renderable, NarratableEntry {
    /** minecraft */
    protected final Minecraft f_93386_;
    /** width */
    protected int f_93388_;
    private final int itemHeight;
    private final int y0;
    private final int y1;
    private final int x0;
    private final int x1;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private boolean renderBackground = true;
    private boolean renderTopAndBottom = true;
    private E selected;

    /**
     * The height argument is ignored here, while Minecraft keeps it as the list's height.
     */
    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
        this.x0 = 0;
        this.x1 = width;
    }

    /** setRenderBackground */
    public void m_93488_(boolean renderBackground) {
        this.renderBackground = renderBackground;
    }

    /** setRenderTopAndBottom */
    public void m_93496_(boolean renderTopAndBottom) {
        this.renderTopAndBottom = renderTopAndBottom;
    }

    /** addEntry: returns the new entry's index. */
    protected int m_7085_(E entry) {
        children.add(entry);
        entry.list = this;
        return children.size() - 1;
    }

    /** setSelected */
    public void m_6987_(E entry) {
        selected = entry;
    }

    /** getSelected */
    public E m_93511_() {
        return selected;
    }

    /** children */
    @Override
    public List<E> m_6702_() {
        return children;
    }

    /** setScrollAmount: kept between 0 and the last full page. */
    public void m_93410_(double scroll) {
        scrollAmount = Math.max(0.0D, Math.min(scroll, maxScroll()));
    }

    /** getScrollAmount */
    public double m_93517_() {
        return scrollAmount;
    }

    /** getRowWidth */
    public int m_5759_() {
        return 220;
    }

    /** getScrollbarPosition */
    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    /** render: every entry at least partly between the top and the bottom, at its scrolled place. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (renderBackground) {
            // This stub draws a flat fill where Minecraft draws its darkened background texture,
            // and this render draws no selection outline or scrollbar either.
            graphics.m_280509_(x0, y0, x1, y1, 0xFF202020);
        }
        E hovered = m_5953_(mouseX, mouseY) ? entryAtPosition(mouseX, mouseY) : null;
        int rowLeft = x0 + f_93388_ / 2 - m_5759_() / 2 + 2;
        for (int index = 0; index < children.size(); index++) {
            int top = rowTop(index);
            if (top + itemHeight >= y0 && top <= y1) {
                E entry = children.get(index);
                entry.m_6311_(graphics, index, top, rowLeft, m_5759_(), itemHeight - 4, mouseX, mouseY,
                        entry == hovered, partialTick);
            }
        }
        if (renderTopAndBottom) {
            // Only the band above y0 is covered, where Minecraft also covers the band below y1 and
            // adds shading at both edges.
            graphics.m_280509_(x0, 0, x1, y0, 0xFF404040);
        }
    }

    /** mouseClicked: the entry under the mouse takes the click and becomes focused (and so selected). */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) {
            return false;
        }
        E entry = entryAtPosition(mouseX, mouseY);
        if (entry != null && entry.m_6375_(mouseX, mouseY, button)) {
            // Unlike Minecraft, the entry focused before keeps the focus of its inner widget, and
            // a click beside the entries, such as on a scrollbar, is not taken.
            m_7522_(entry);
            m_7897_(true);
            return true;
        }
        return false;
    }

    /** mouseScrolled: half a row per step. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(scrollAmount - delta * itemHeight / 2.0D);
        return true;
    }

    /** setFocused: a focused entry is also the selected one. */
    @Override
    public void m_7522_(GuiEventListener listener) {
        super.m_7522_(listener);
        int index = children.indexOf(listener);
        if (index >= 0) {
            // Minecraft also scrolls the entry into view when keyboard input set the focus, and
            // this stub does not.
            m_6987_(children.get(index));
        }
    }

    /** isMouseOver */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= y0 && mouseY <= y1 && mouseX >= x0 && mouseX <= x1;
    }

    private int rowTop(int index) {
        return y0 + 4 - (int) scrollAmount + index * itemHeight;
    }

    private int maxScroll() {
        return Math.max(0, children.size() * itemHeight - (y1 - y0 - 4));
    }

    private E entryAtPosition(double mouseX, double mouseY) {
        int halfRow = m_5759_() / 2;
        int center = x0 + f_93388_ / 2;
        int offset = (int) Math.floor(mouseY - y0) + (int) scrollAmount - 4;
        int index = offset / itemHeight;
        return mouseX < m_5756_() && mouseX >= center - halfRow && mouseX <= center + halfRow
                && offset >= 0 && index < children.size() ? children.get(index) : null;
    }

    public abstract static class Entry<E extends AbstractSelectionList.Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        /** render(graphics, index, top, left, width, height, mouseX, mouseY, hovered, partialTick) */
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick);

        /** setFocused: an entry's focus is the list's. */
        @Override
        public void m_93692_(boolean focused) {
        }

        /** isFocused */
        @Override
        public boolean m_93696_() {
            return list.m_7222_() == this;
        }

        /** isMouseOver */
        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            return list.entryAtPosition(mouseX, mouseY) == this;
        }
    }
}

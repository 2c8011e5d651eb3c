// Stand-in for Minecraft's ContainerObjectSelectionList: a selection list whose entries hold widgets of their own.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/**
 * Each entry keeps its own focused widget and drag flag; changing focus unfocuses the old widget
 * before focusing the new one, and null only clears it.
 */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
    }

    public abstract static class Entry<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList.Entry<E>
            implements ContainerEventHandler {
        private GuiEventListener focused;
        private boolean dragging;

        @Override
        public boolean m_7282_() {
            return dragging;
        }

        @Override
        public void m_7897_(boolean dragging) {
            this.dragging = dragging;
        }

        @Override
        public GuiEventListener m_7222_() {
            return focused;
        }

        /** setFocused: the old widget loses the focus, the new one gains it. */
        @Override
        public void m_7522_(GuiEventListener listener) {
            if (focused != null) {
                focused.m_93692_(false);
            }
            if (listener != null) {
                listener.m_93692_(true);
            }
            focused = listener;
        }

        /** narratables */
        public abstract List<? extends NarratableEntry> m_142437_();
    }
}

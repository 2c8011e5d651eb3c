/*
 * Base for the editor screens that keeps typed text in edit boxes across a resize and draws the
 * shared themed background plus a border around each shown text box. captureInputs and
 * restoreInputs match inputs back by their label text and by their order among boxes with the same
 * label.
 */
package com.belmeza.talenteditor.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class EditorScreen extends Screen {
    protected EditorScreen(Component title) {
        super(title);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // The snapshot is taken before the superclass rebuilds the widgets for the new size and
        // written back after it, so typed text survives the rebuild.
        Map<String, List<String>> values = captureInputs();
        super.m_6574_(minecraft, width, height);
        restoreInputs(values);
    }

    final Map<String, List<String>> captureInputs() {
        HashMap<String, List<String>> values = new HashMap<>();
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof EditBox box) {
                // Keys are the box label string; boxes sharing a label append in child order, so
                // each keeps its own value as long as the rebuilt screen adds them in the same
                // order.
                values.computeIfAbsent(
                        box.m_6035_().getString(),
                        key -> new ArrayList<>()).add(box.m_94155_());
            } else if (child instanceof MultiLineEditBox box) {
                values.computeIfAbsent(
                        box.m_6035_().getString(),
                        key -> new ArrayList<>()).add(box.m_239249_());
            }
        }
        return values;
    }

    final void restoreInputs(Map<String, List<String>> snapshot) {
        HashMap<String, ArrayDeque<String>> values = new HashMap<>();
        // Each list is copied into a deque so restoring consumes values in order without changing
        // the caller's snapshot.
        snapshot.forEach((key, value) -> values.put(key, new ArrayDeque<>(value)));
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof EditBox box) {
                ArrayDeque<String> saved = values.get(box.m_6035_().getString());
                // A box with no saved value, including extra boxes beyond the number saved under
                // its label, keeps the text the rebuild gave it.
                if (saved != null && !saved.isEmpty()) {
                    box.m_94144_(saved.removeFirst());
                }
            } else if (child instanceof MultiLineEditBox box) {
                ArrayDeque<String> saved = values.get(box.m_6035_().getString());
                if (saved != null && !saved.isEmpty()) {
                    box.m_240159_(saved.removeFirst());
                }
            }
        }
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        EditorTheme.background(graphics, this.f_96543_, this.f_96544_);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Outlines are drawn after super so they surround the already drawn boxes, 1 px outside
        // each edge; the color depends on m_93696_.
        for (Renderable renderable : this.f_169369_) {
            if (renderable instanceof EditBox box && box.f_93624_) {
                EditorTheme.outline(
                        graphics,
                        box.m_252754_() - 1,
                        box.m_252907_() - 1,
                        box.m_5711_() + 2,
                        box.m_93694_() + 2,
                        box.m_93696_() ? 0xFF7DCAD6 : 0xFF324A62);
            } else if (renderable instanceof MultiLineEditBox box && box.f_93624_) {
                EditorTheme.outline(
                        graphics,
                        box.m_252754_() - 1,
                        box.m_252907_() - 1,
                        box.m_5711_() + 2,
                        box.m_93694_() + 2,
                        box.m_93696_() ? 0xFF7DCAD6 : 0xFF324A62);
            }
        }
    }

}

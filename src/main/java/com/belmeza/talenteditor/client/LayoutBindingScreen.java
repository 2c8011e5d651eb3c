/*
 * Edits a working copy of layout slots, where each slot is bound to a talent id or left blank for
 * automatic fill, within a fixed capacity. The buttons change the selected slot or the tail of the
 * list, and the talent picker writes its result back into the selected slot. Apply or a confirmed
 * leave hands an immutable copy to the save consumer and returns to the parent. Button enabled
 * states and the scroll range are recomputed in every render pass.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/** Compact list for binding talents to layout slots. */
final class LayoutBindingScreen extends EditorScreen {
    private final Screen parent;
    private final EditorBootstrap bootstrap;
    private final ArrayList<LayoutDraft.SlotDraft> slots;
    private final int capacity;
    /**
     * Immutable snapshot compared with the working list by List.equals in m_7379_ to decide
     * whether leaving needs confirmation.
     */
    private final List<LayoutDraft.SlotDraft> original;
    private final Consumer<List<LayoutDraft.SlotDraft>> save;
    private int selected;
    private int scroll;
    private String status = "";
    private Button bind;
    private Button clear;
    private Button add;
    private Button remove;

    LayoutBindingScreen(Screen parent, EditorBootstrap bootstrap,
            List<LayoutDraft.SlotDraft> slots, int capacity,
            Consumer<List<LayoutDraft.SlotDraft>> save) {
        super(UiCanvasEditorScreen.tr("bindings"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.slots = new ArrayList<>(slots);
        this.original = List.copyOf(slots);
        this.capacity = capacity;
        this.save = save;
    }

    @Override protected void m_7856_() {
        // Four equal buttons with 10-pixel margins and 6-pixel gaps: 38 = 10 + 10 + 3 * 6; a width
        // of 338 gives w = 75 and x positions 10, 91, 172 and 253.
        int w = (f_96543_ - 38) / 4;
        bind = button(10, 32, w, "bind_talent", this::choose);
        clear = button(16 + w, 32, w, "auto_slot", () -> {
            // An empty talent is what the list renders as the automatic-slot label.
            slots.set(selected, slots.get(selected).withTalent(""));
            status = "";
        });
        add = button(22 + 2 * w, 32, w, "append_slot", () -> {
            // When LayoutContentSlots.next finds no further slot, the list is left unchanged and
            // the status explains why.
            Optional<LayoutDraft.SlotDraft> next = LayoutContentSlots.next(slots);
            if (next.isEmpty()) {
                status = UiCanvasEditorScreen.tr("no_legacy_space").getString();
                return;
            }
            slots.add(next.orElseThrow());
            selected = slots.size() - 1;
            // Scrolls so the new row is the last visible one; with 5 rows and selected = 7, scroll
            // becomes 3 and rows 3 to 7 show.
            scroll = Math.max(0, selected - rows() + 1);
            status = "";
        });
        remove = button(28 + 3 * w, 32, w, "trim_slot", () -> {
            // Only a blank tail slot can be removed, so a bound talent is never dropped silently.
            if (!slots.get(slots.size() - 1).talent().isBlank()) {
                status = UiCanvasEditorScreen.tr("clear_tail").getString();
                return;
            }
            slots.remove(slots.size() - 1);
            // Keeps the selection inside the shortened list.
            selected = Math.min(selected, slots.size() - 1);
            status = "";
        });
        // The bottom pair splits the width with 10-pixel margins and a 6-pixel gap.
        button(10, f_96544_ - 26, (f_96543_ - 26) / 2, "cancel", this::m_7379_);
        button(16 + (f_96543_ - 26) / 2, f_96544_ - 26, (f_96543_ - 26) / 2, "apply_page", () -> {
            // Refuses to save while the list exceeds capacity; the status shows the limit.
            if (slots.size() > capacity) {
                status = UiCanvasEditorScreen.tr("capacity_exceeded", capacity).getString();
                return;
            }
            save.accept(List.copyOf(slots));
            f_96541_.m_91152_(parent);
        });
    }

    private Button button(int x, int y, int w, String key, Runnable action) {
        return m_142416_(EditorWidgets.button(UiCanvasEditorScreen.tr(key), b -> action.run())
                .m_252987_(x, y, w, 20).m_253136_());
    }

    /**
     * Rows are 24 pixels tall in the space below the header and above the footer, with at least
     * one; a height of 240 gives 124 / 24 = 5.
     */
    private int rows() { return Math.max(1, (f_96544_ - 116) / 24); }

    private void choose() {
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                ResourceReferencePickerScreen.Source.TALENT, bootstrap, id -> {
                    // selected is read when the picker calls back, and the id is stored as its
                    // string form.
                    slots.set(selected, slots.get(selected).withTalent(id.toString()));
                    status = "";
                }));
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float tick) {
        m_280273_(g);
        // Recomputed every frame so that list changes made by the handlers show up without any
        // extra refresh step.
        bind.f_93623_ = clear.f_93623_ = selected >= 0 && selected < slots.size();
        add.f_93623_ = slots.size() < capacity;
        // Trimming needs more than one slot, so the list cannot be emptied through the UI.
        remove.f_93623_ = slots.size() > 1;
        // Clamps the scroll to the range the current list size and window height allow.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, slots.size() - rows())));
        for (int row = 0; row < rows() && scroll + row < slots.size(); row++) {
            int i = scroll + row, y = 63 + row * 24;
            LayoutDraft.SlotDraft slot = slots.get(i);
            // The highlight starts 2 pixels above the row, at 61 + row * 24, which matches the hit
            // area used in m_6375_.
            if (i == selected) g.m_280509_(10, y - 2, f_96543_ - 10, y + 20, 0xFF285078);
            // Slot numbers are shown one-based.
            String label = (i + 1) + " · " + (slot.talent().isBlank()
                    ? UiCanvasEditorScreen.tr("auto_slot").getString() : slot.talent());
            g.m_280056_(f_96547_, f_96547_.m_92834_(label, f_96543_ - 34), 16, y + 4, EditorTheme.TEXT, false);
        }
        super.m_88315_(g, mx, my, tick);
        EditorTheme.title(g, f_96547_, f_96539_, f_96543_);
        g.m_280056_(f_96547_, f_96547_.m_92834_(UiCanvasEditorScreen.tr(
                "binding_hint", slots.size(), capacity).getString(), f_96543_ - 20),
                10, f_96544_ - 51, EditorTheme.MUTED, false);
        if (!status.isBlank()) g.m_280056_(f_96547_, f_96547_.m_92834_(status, f_96543_ - 20),
                10, f_96544_ - 39, 0xFFAA66, false);
    }

    @Override public boolean m_6375_(double x, double y, int b) {
        // Only button 0 inside the list area selects a row; the row index is scroll plus the
        // offset divided by 24, so y = 110 with scroll 2 selects 2 + 2 = 4.
        if (b == 0 && x >= 10 && x < f_96543_ - 10 && y >= 61 && y < 61 + rows() * 24) {
            int i = scroll + (int) ((y - 61) / 24);
            // Clicks below the last slot fall through to the widgets.
            if (i < slots.size()) { selected = i; return true; }
        }
        return super.m_6375_(x, y, b);
    }

    @Override public boolean m_6050_(double x, double y, double d) {
        // Three rows per wheel notch, clamped to zero and to the last full page.
        scroll = Math.max(0, Math.min(Math.max(0, slots.size() - rows()), scroll - (int) Math.signum(d) * 3));
        return true;
    }

    @Override public void m_7379_() {
        // An unchanged list leaves at once; otherwise EditorLeaveScreen receives one callback that
        // returns without saving and one that saves and returns only when the list is within
        // capacity.
        if (slots.equals(original)) f_96541_.m_91152_(parent);
        else f_96541_.m_91152_(new EditorLeaveScreen(this, () -> f_96541_.m_91152_(parent), () -> {
            if (slots.size() <= capacity) {
                save.accept(List.copyOf(slots));
                f_96541_.m_91152_(parent);
            }
        }));
    }
}

/*
 * Edits free-placed layout slots on a scaled canvas, working on a private copy of the incoming
 * drafts and passing it to applyHandler only after apply passes the overlap and duplicate-binding
 * checks. A mouse press picks the topmost slot under the pointer and sets dragMode. Drag events
 * then move or resize the selected slot in logical units, and a release clears the mode. The
 * canvas is recomputed on every frame and event from the current slots, so its logical size grows
 * past the 240 by 140 base as slots extend outward. Binding buttons exist only when
 * allowFixedTalent is set; binding opens a picker that reports back through setTalent.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class LayoutSlotEditorScreen extends Screen {
    private static final int BASE_LOGICAL_WIDTH = 240;
    private static final int BASE_LOGICAL_HEIGHT = 140;
    /**
     * Caps both addSlot and importGrid.
     */
    private static final int MAX_SLOTS = 256;
    private final Screen parent;
    private final EditorBootstrap bootstrap;
    private final boolean allowFixedTalent;
    private Button bindButton;
    private Button clearBindingButton;
    private final Consumer<List<LayoutDraft.SlotDraft>> applyHandler;
    private final List<LayoutDraft.SlotDraft> gridTemplate;
    private final ArrayList<LayoutDraft.SlotDraft> slots;
    /**
     * Index into slots, or -1 for no selection; every use checks the range first because removal
     * and import change the list.
     */
    private int selected = -1;
    private DragMode dragMode = DragMode.NONE;
    private int dragOffsetX;
    private int dragOffsetY;
    private String status = "";

    public LayoutSlotEditorScreen(LayoutEditScreen parent, List<LayoutDraft.SlotDraft> slots, List<LayoutDraft.SlotDraft> gridTemplate) {
        // Wires results back to the LayoutEditScreen's updateSlots with that screen's bootstrap,
        // and keeps talent binding disabled.
        this(parent, slots, gridTemplate, parent::updateSlots, parent.bootstrap(), false);
    }

    public LayoutSlotEditorScreen(Screen parent, List<LayoutDraft.SlotDraft> slots, List<LayoutDraft.SlotDraft> gridTemplate,
                                  Consumer<List<LayoutDraft.SlotDraft>> applyHandler, EditorBootstrap bootstrap,
                                  boolean allowFixedTalent) {
        super(Component.m_237115_("screen.talent_editor.layout.slot_editor.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.allowFixedTalent = allowFixedTalent;
        this.applyHandler = applyHandler;
        // Edits go to this copy, so the caller's list is untouched until apply; the template is
        // held as an unmodifiable copy for importGrid.
        this.slots = new ArrayList<>(slots);
        this.gridTemplate = List.copyOf(gridTemplate);
        if (!slots.isEmpty()) selected = 0;
    }

    @Override protected void m_7856_() {
        // Clears any drag left over, for example from before the picker screen was opened, each
        // time the buttons are rebuilt.
        dragMode = DragMode.NONE;
        int margin = 5;
        int width = Math.min(520, this.f_96543_ - 32);
        int left = (this.f_96543_ - width) / 2;
        // The five bottom buttons share the width: 520 pixels gives (520 - 20) / 5 = 100 each, and
        // the last button takes whatever remains after four buttons and margins.
        int buttonWidth = Math.max(42, (width - margin * 4) / 5);
        int bottom = this.f_96544_ - 28;

        // Without binding support these fields stay null, which is why the render method checks
        // them before use.
        if (allowFixedTalent) {
            bindButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.talent_editor.layout.slot.bind"), b -> bindTalent()).m_252987_(left, 34, (width - margin) / 2, 20).m_253136_());
            clearBindingButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.talent_editor.layout.slot.clear_binding"), b -> setTalent("")).m_252987_(left + (width - margin) / 2 + margin, 34, width / 2 - margin / 2, 20).m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> returnWithoutApplying()).m_252987_(left, bottom, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.talent_editor.layout.slot.add"), b -> addSlot()).m_252987_(left + buttonWidth + margin, bottom, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.talent_editor.layout.slot.from_grid"), b -> importGrid()).m_252987_(left + (buttonWidth + margin) * 2, bottom, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.talent_editor.layout.slot.remove"), b -> removeSelected()).m_252987_(left + (buttonWidth + margin) * 3, bottom, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.talent_editor.layout.slot.apply"), b -> apply()).m_252987_(left + (buttonWidth + margin) * 4, bottom, width - (buttonWidth + margin) * 4, 20).m_253136_());
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Bind needs a valid selection, and clear additionally needs that slot to have a non-blank
        // talent.
        if (bindButton != null) bindButton.f_93623_ = selected >= 0 && selected < slots.size();
        if (clearBindingButton != null) {
            clearBindingButton.f_93623_ = selected >= 0 && selected < slots.size() && !slots.get(selected).talent().isBlank();
        }
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.talent_editor.layout.slot_editor.help"), this.f_96543_ / 2, 20, 0xA0A0A0);

        Canvas canvas = canvas();
        graphics.m_280509_(canvas.left(), canvas.top(), canvas.right(), canvas.bottom(), 0x70000000);
        // Computed once per frame; overlapping slots get red borders and the status line turns
        // red.
        boolean overlap = hasOverlap();
        for (int index = 0; index < slots.size(); index++) {
            LayoutDraft.SlotDraft slot = slots.get(index);
            Rect rect = rect(slot, canvas);
            boolean hovered = rect.contains(mouseX, mouseY);
            int border = index == selected ? 0xFF55AAFF : hovered ? 0xFFAAAAAA : 0xFF606060;
            if (overlap && overlapsAny(index)) border = 0xFFFF5555;
            graphics.m_280509_(rect.left(), rect.top(), rect.right(), rect.bottom(), border);
            graphics.m_280509_(rect.left() + 1, rect.top() + 1, rect.right() - 1, rect.bottom() - 1, 0xC0303030);
            int icon = Math.max(3, Math.round(slot.iconSize() * canvas.scale()));
            int iconY = rect.top() + Math.max(2, (rect.height() - icon) / 2);
            graphics.m_280509_(rect.left() + 5, iconY, rect.left() + 5 + icon, iconY + icon, 0xFF8A55CC);
            // The label is drawn only when the slot is wide enough beyond the icon and padding;
            // bound slots show their talent with a leading asterisk.
            if (rect.width() > icon + 20) {
                String label = slot.talent().isBlank() ? slot.id() : "* " + slot.talent();
                graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(label, rect.width() - icon - 12),
                        rect.left() + icon + 8, rect.top() + 4, 0xE8E8E8, false);
            }
            // Resize handle in the bottom-right corner
            graphics.m_280509_(rect.right() - 5, rect.bottom() - 5, rect.right(), rect.bottom(), 0xFFFFFFFF);
        }
        // A status message takes priority, then the selected slot's details, then the grid-mode
        // hint.
        String text = status;
        if (text.isBlank() && selected >= 0 && selected < slots.size()) {
            LayoutDraft.SlotDraft slot = slots.get(selected);
            text = slot.id() + "  x=" + slot.x() + " y=" + slot.y() + "  " + slot.width() + "×" + slot.height()
                    + "  icon=" + slot.iconSize() + "  " + Component.m_237110_(slot.talent().isBlank()
                    ? "screen.talent_editor.layout.slot.auto"
                    : "screen.talent_editor.layout.slot.bound", slot.talent()).getString();
        }
        if (text.isBlank()) text = Component.m_237115_("screen.talent_editor.layout.slot.grid_mode").getString();
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(text, this.f_96543_ - 32), 16,
                this.f_96544_ - 43, overlap ? 0xFF5555 : 0xA0A0A0, false);
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        Canvas canvas = canvas();
        if (canvas.contains(mouseX, mouseY)) {
            // Walks from the end because later slots are drawn on top, so the first hit is the
            // visible slot.
            for (int index = slots.size() - 1; index >= 0; index--) {
                LayoutDraft.SlotDraft slot = slots.get(index);
                Rect rect = rect(slot, canvas);
                if (!rect.contains(mouseX, mouseY)) continue;
                selected = index;
                int logicalX = canvas.logicalX(mouseX);
                int logicalY = canvas.logicalY(mouseY);
                // Right-click or the corner handle resizes; left-click moves
                if (button == 1 || mouseX >= rect.right() - 7 && mouseY >= rect.bottom() - 7) {
                    dragMode = DragMode.RESIZE;
                } else if (button == 0) {
                    dragMode = DragMode.MOVE;
                    // Keeps the grabbed point under the pointer during a move instead of snapping
                    // the slot's corner to it.
                    dragOffsetX = logicalX - slot.x();
                    dragOffsetY = logicalY - slot.y();
                }
                status = "";
                return true;
            }
            // A click on empty canvas clears the selection.
            selected = -1;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (selected < 0 || selected >= slots.size() || dragMode == DragMode.NONE) {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
        Canvas canvas = canvas();
        LayoutDraft.SlotDraft slot = slots.get(selected);
        int logicalX = canvas.logicalX(mouseX);
        int logicalY = canvas.logicalY(mouseY);
        if (dragMode == DragMode.MOVE) {
            // Keeps the slot inside the current canvas: canvas width 240 and slot width 58 allow x
            // up to 182.
            int x = clamp(logicalX - dragOffsetX, 0, Math.max(0, canvas.logicalWidth() - slot.width()));
            int y = clamp(logicalY - dragOffsetY, 0, Math.max(0, canvas.logicalHeight() - slot.height()));
            slots.set(selected, slot.withGeometry(x, y, slot.width(), slot.height(), slot.iconSize()));
        } else {
            // Width stays between 24 and the smaller of 256 and the room to the canvas edge, and
            // height between 22 and 128; clamp returns the minimum when the room is smaller.
            int width = clamp(logicalX - slot.x(), 24, Math.min(256, canvas.logicalWidth() - slot.x()));
            int height = clamp(logicalY - slot.y(), 22, Math.min(128, canvas.logicalHeight() - slot.y()));
            // The icon can shrink to fit but never grows: height 22 with icon 24 gives min(24,
            // max(8, 18)) = 18.
            int icon = Math.min(slot.iconSize(), Math.max(8, height - 4));
            slots.set(selected, slot.withGeometry(slot.x(), slot.y(), width, height, icon));
        }
        return true;
    }

    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing any button ends the current move or resize.
        dragMode = DragMode.NONE;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void addSlot() {
        if (slots.size() >= MAX_SLOTS) {
            status = Component.m_237115_("screen.talent_editor.layout.slot.limit").getString();
            return;
        }
        Set<String> ids = new HashSet<>();
        slots.forEach(slot -> ids.add(slot.id()));
        // Picks the lowest unused number, so existing slot_1 and slot_3 give slot_2.
        int number = 1;
        while (ids.contains("slot_" + number)) number++;
        // Staggers new slots diagonally, cycling through 0 to 72 in steps of 8: with 11 slots, 88
        // % 80 gives 8.
        int offset = slots.size() * 8 % 80;
        slots.add(new LayoutDraft.SlotDraft("slot_" + number, offset, offset, 58, 30, 16));
        selected = slots.size() - 1;
        status = "";
    }

    private void importGrid() {
        slots.clear();
        // Replaces every current slot with the template, truncated to MAX_SLOTS.
        slots.addAll(gridTemplate.stream().limit(MAX_SLOTS).toList());
        selected = slots.isEmpty() ? -1 : 0;
        status = "";
    }

    private void removeSelected() {
        if (selected < 0 || selected >= slots.size()) return;
        slots.remove(selected);
        // Selection stays on the same index, which now holds the next slot, or moves to the new
        // last slot; an emptied list gives -1.
        selected = Math.min(selected, slots.size() - 1);
        status = "";
    }

    private void apply() {
        // Apply is refused while any slots overlap, then again if two slots bind the same talent;
        // blank bindings are never counted.
        if (hasOverlap()) {
            status = Component.m_237115_("screen.talent_editor.layout.slot.overlap").getString();
            return;
        }
        Set<String> bound = new HashSet<>();
        for (LayoutDraft.SlotDraft slot : slots) {
            if (!slot.talent().isBlank() && !bound.add(slot.talent())) {
                status = Component.m_237110_("screen.talent_editor.layout.slot.duplicate_binding", slot.talent()).getString();
                return;
            }
        }
        // The handler receives an unmodifiable snapshot, and the parent is shown only after it has
        // run.
        applyHandler.accept(List.copyOf(slots));
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    private void returnWithoutApplying() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    private void bindTalent() {
        // dragMode is cleared before switching screens so no move or resize continues when the
        // picker returns here.
        if (!allowFixedTalent || this.f_96541_ == null || selected < 0 || selected >= slots.size()) return;
        dragMode = DragMode.NONE;
        this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                ResourceReferencePickerScreen.Source.TALENT, bootstrap, id -> setTalent(id.toString())));
    }

    private void setTalent(String value) {
        if (!allowFixedTalent || selected < 0 || selected >= slots.size()) return;
        // An empty value removes the binding, which is what the clear button passes.
        slots.set(selected, slots.get(selected).withTalent(value));
        status = "";
    }

    @Override public void m_7379_() { returnWithoutApplying(); }

    private Canvas canvas() {
        // The canvas starts at the base logical size and grows to 8 units past the furthest slot
        // edge.
        int logicalWidth = BASE_LOGICAL_WIDTH;
        int logicalHeight = BASE_LOGICAL_HEIGHT;
        for (LayoutDraft.SlotDraft slot : slots) {
            logicalWidth = Math.max(logicalWidth, slot.x() + slot.width() + 8);
            logicalHeight = Math.max(logicalHeight, slot.y() + slot.height() + 8);
        }
        int left = 16;
        // With binding enabled, the canvas starts lower to leave room for the button row at 34.
        int top = allowFixedTalent ? 60 : 34;
        int right = this.f_96543_ - 16;
        int bottom = this.f_96544_ - 58;
        // The scale fits both axes, and the 0.01 floor keeps it positive so logicalX and logicalY
        // never divide by zero.
        float scale = Math.max(0.01F, Math.min((right - left) / (float) logicalWidth,
                (bottom - top) / (float) logicalHeight));
        return new Canvas(left, top, right, bottom, logicalWidth, logicalHeight, scale);
    }

    private static Rect rect(LayoutDraft.SlotDraft slot, Canvas canvas) {
        int left = canvas.left() + Math.round(slot.x() * canvas.scale());
        int top = canvas.top() + Math.round(slot.y() * canvas.scale());
        // Screen rectangles are at least 8 pixels wide and tall, so tiny slots stay clickable even
        // at small scales.
        int right = left + Math.max(8, Math.round(slot.width() * canvas.scale()));
        int bottom = top + Math.max(8, Math.round(slot.height() * canvas.scale()));
        return new Rect(left, top, right, bottom);
    }

    private boolean hasOverlap() {
        for (int index = 0; index < slots.size(); index++) {
            if (overlapsAny(index)) return true;
        }
        return false;
    }

    /**
     * Uses strict comparisons, so slots that only touch do not overlap: one at x 0 with width 58
     * and another at x 58 pass. hasOverlap checks every pair this way.
     */
    private boolean overlapsAny(int index) {
        LayoutDraft.SlotDraft left = slots.get(index);
        for (int other = 0; other < slots.size(); other++) {
            if (other == index) continue;
            LayoutDraft.SlotDraft right = slots.get(other);
            if (left.x() < right.x() + right.width() && left.x() + left.width() > right.x()
                    && left.y() < right.y() + right.height() && left.y() + left.height() > right.y()) {
                return true;
            }
        }
        return false;
    }

    private static int clamp(int value, int minimum, int maximum) {
        // An empty range yields the minimum rather than the maximum.
        if (maximum < minimum) return minimum;
        return Math.max(minimum, Math.min(value, maximum));
    }

    private enum DragMode { NONE, MOVE, RESIZE }
    private record Canvas(int left, int top, int right, int bottom, int logicalWidth,
                          int logicalHeight, float scale) {
        boolean contains(double x, double y) { return x >= left && x < right && y >= top && y < bottom; }
        /**
         * Inverts the mapping used by rect: with left 16 and scale 2, screen x 116 maps to logical
         * 50.
         */
        int logicalX(double screenX) { return Math.round((float) (screenX - left) / scale); }
        int logicalY(double screenY) { return Math.round((float) (screenY - top) / scale); }
    }
    private record Rect(int left, int top, int right, int bottom) {
        boolean contains(double x, double y) { return x >= left && x < right && y >= top && y < bottom; }
        int width() { return right - left; }
        int height() { return bottom - top; }
    }
}

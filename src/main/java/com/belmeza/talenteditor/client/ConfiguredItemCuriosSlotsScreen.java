/*
 * A screen that edits which Curios slot identifiers a configured item uses, and whether its Curios
 * option is on. Init builds the shown list from the player's current slots plus slots already
 * selected. Rendering draws one checkable row per shown slot in a scrollable, clipped area. Clicks
 * add or remove a slot from the selected set, and the wheel scrolls three rows at a time. Done
 * passes the flag and the selection back to the parent edit screen, while cancel or close returns
 * to the parent without passing anything.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.compat.CuriosIntegration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class ConfiguredItemCuriosSlotsScreen extends EditorScreen {
    private static final int ROW_HEIGHT = 19;

    private final ConfiguredItemEditScreen parent;
    private final boolean mainhandOnly;
    /**
     * Insertion-ordered and duplicate-free, so repeated input slots collapse and the list returned
     * to the parent keeps the order slots were loaded or clicked.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private List<String> available = List.of();
    private List<String> shown = List.of();
    private boolean enabled;
    /**
     * Index of the first drawn row; render and the wheel handler both clamp it to the range 0
     * through shown.size() minus the number of visible rows.
     */
    private int scroll;
    private Button enabledButton;
    private Button anyButton;

    ConfiguredItemCuriosSlotsScreen(ConfiguredItemEditScreen parent, boolean enabled, boolean mainhandOnly,
                                  List<String> slots) {
        super(Component.m_237115_("screen.talent_editor.configured_item.curios_slots.title"));
        this.parent = parent;
        this.enabled = enabled;
        this.mainhandOnly = mainhandOnly;
        selected.addAll(slots);
    }

    @Override
    protected void m_7856_() {
        // When no client instance is set, a null player is passed to the integration.
        available = CuriosIntegration.availablePlayerSlots(f_96541_ == null ? null : f_96541_.f_91074_);
        // Show every slot the player has, plus any previously selected slot that is no longer available
        LinkedHashSet<String> union = new LinkedHashSet<>(available);
        union.addAll(selected);
        shown = List.copyOf(union);
        // Width is capped at 550 with a 16-pixel margin on each side, so a 400-wide screen gives w
        // = 368 and x = 16.
        int w = Math.min(550, f_96543_ - 32);
        int x = (f_96543_ - w) / 2;
        enabledButton = m_142416_(EditorWidgets.button(enabledLabel(), b -> {
            enabled = !enabled;
            enabledButton.m_93666_(enabledLabel());
        }).m_252987_(x, 36, (w - 6) / 2, 20).m_253136_());
        // With mainhand-only items the toggle is greyed out, so the enabled flag keeps the value
        // it was opened with.
        enabledButton.f_93623_ = !mainhandOnly;
        anyButton = m_142416_(EditorWidgets.button(anyLabel(), b -> {
            // Clearing the selection switches the button to its any-active label, which is why the
            // label is refreshed here.
            selected.clear();
            anyButton.m_93666_(anyLabel());
        }).m_252987_(x + (w + 6) / 2, 36, (w - 6) / 2, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), b -> m_7379_())
                .m_252987_(x, f_96544_ - 28, (w - 6) / 2, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), b -> apply())
                .m_252987_(x + (w + 6) / 2, f_96544_ - 28, (w - 6) / 2, 20).m_253136_());
    }

    private Component enabledLabel() {
        return Component.m_237115_(enabled ? "screen.talent_editor.configured_item.curios_yes"
                : "screen.talent_editor.configured_item.curios_no");
    }

    private Component anyLabel() {
        return Component.m_237115_(selected.isEmpty()
                ? "screen.talent_editor.configured_item.curios_slots.any_active"
                : "screen.talent_editor.configured_item.curios_slots.reset_any");
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int w = Math.min(550, f_96543_ - 32);
        int x = (f_96543_ - w) / 2;
        EditorTheme.panel(graphics, x - 8, 28, w + 16, Math.max(110, f_96544_ - 66));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        String help = Component.m_237115_(mainhandOnly
                ? "screen.talent_editor.configured_item.curios_slots.mainhand_locked"
                : "screen.talent_editor.configured_item.curios_slots.help").getString();
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(help, w - 8), x + 4, 65, 0xFF9AAFC4, false);

        int top = 84;
        int bottom = f_96544_ - 44;
        // Whole rows that fit between top and bottom, at least one. For example, a height of 240
        // gives (196 - 84) / 19 = 5 rows.
        int visible = Math.max(1, (bottom - top) / ROW_HEIGHT);
        // Re-clamped every frame because a resize can change the visible count and leave scroll
        // past the last full page.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - visible)));
        // Clips row drawing to the list area; the matching disable call follows the loop.
        graphics.m_280588_(x, top, x + w, bottom);
        for (int index = scroll; index < Math.min(shown.size(), scroll + visible); index++) {
            int y = top + (index - scroll) * ROW_HEIGHT;
            String slot = shown.get(index);
            boolean checked = selected.contains(slot);
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW_HEIGHT;
            graphics.m_280509_(x + 2, y, x + w - 2, y + ROW_HEIGHT - 1,
                    checked ? 0xA0396C99 : hovered ? 0x80405A75 : 0x80303C4C);
            String translated = Component.m_237115_("curios.identifier." + slot).getString();
            // If translation returns the key itself, no translation exists and only the raw
            // identifier is shown. Slots not currently available get an extra unavailable note.
            String label = (checked ? "\u2611 " : "\u25A1 ") + slot
                    + (translated.equals("curios.identifier." + slot) ? "" : "  \u00B7  " + translated)
                    + (available.contains(slot) ? "" : "  \u00B7  "
                    + Component.m_237115_("screen.talent_editor.configured_item.curios_slots.unavailable").getString());
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(label, w - 16), x + 8, y + 5,
                    available.contains(slot) ? 0xFFE6EEF7 : 0xFF9AAFC4, false);
        }
        graphics.m_280618_();
        if (shown.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.talent_editor.configured_item.curios_slots.none"), f_96543_ / 2, top + 8, 0xFF9AAFC4);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int w = Math.min(550, f_96543_ - 32);
        int x = (f_96543_ - w) / 2;
        int top = 84;
        int bottom = f_96544_ - 44;
        int visible = Math.max(1, (bottom - top) / ROW_HEIGHT);
        if (button == 0 && mouseX >= x && mouseX < x + w && mouseY >= top && mouseY < bottom) {
            // Maps the pointer to a row. For example, with top 84 and mouseY 130, (130 - 84) / 19
            // = 2, so the third visible row is chosen.
            int index = scroll + (int) ((mouseY - top) / ROW_HEIGHT);
            // The scroll + visible bound ignores the partial strip below the last whole row, which
            // render never draws.
            if (index >= 0 && index < shown.size() && index < scroll + visible) {
                String slot = shown.get(index);
                // remove returns false when the slot was absent, so this single line toggles
                // membership.
                if (!selected.remove(slot)) selected.add(slot);
                anyButton.m_93666_(anyLabel());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int visible = Math.max(1, (f_96544_ - 44 - 84) / ROW_HEIGHT);
        // Positive delta (wheel up) moves three rows toward the top; the result is clamped the
        // same way as in render.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta) * 3, Math.max(0, shown.size() - visible)));
        return true;
    }

    private void apply() {
        parent.updateCuriosSlots(enabled, new ArrayList<>(selected));
        m_7379_();
    }

    @Override
    public void m_7379_() {
        // Shared by the cancel button and apply, so leaving here alone discards changes.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }
}

/*
 * Lists a talent draft's special-effect rows (dynamic attributes, draw-refresh bonuses and
 * creative flight) in a scrollable, selectable list, and offers buttons to add, edit, retune or
 * remove them. Every action edits the draft held by the owning TalentEditScreen, reports the
 * change through its markComplexUpdated, and then calls syncSelection so the detail widgets match
 * the row that is now selected. The selection is kept as the row's rawIndex rather than its list
 * position, and each lookup re-reads the rows from the draft. Dynamic attributes open
 * TalentDynamicAttributeScreen, which gets this screen as its parent.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentComplexEffectsScreen extends EditorScreen {
    private static final int ROW_HEIGHT = 20;

    private final TalentEditScreen owner;
    private final Screen parent;
    private final EditorBootstrap bootstrap;
    /**
     * The rawIndex of the selected row, or -1 for none; it is matched against row.rawIndex(), not
     * against a position in the list.
     */
    private int selectedRawIndex = -1;
    /**
     * Index of the first visible row; renderRows and scrolling both clamp it to between 0 and rows
     * minus visible rows.
     */
    private int scroll;
    private EditBox refreshAmount;
    private Button applyRefresh;
    private Button editSelected;
    private Button remove;
    private Button flight;
    private String status = "";

    TalentComplexEffectsScreen(TalentEditScreen owner, Screen parent, EditorBootstrap bootstrap) {
        super(Component.m_237115_("screen.talent_editor.complex.title"));
        this.owner = owner;
        this.parent = parent;
        this.bootstrap = bootstrap;
    }

    @Override
    protected void m_7856_() {
        // The form is at most 700 wide with 16 spare on each side; with f_96543_ 400 it is 368
        // wide at x 16.
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int gap = 6;
        // With formWidth 368 each third is (368 - 12) / 3 = 118, and the last button gets 368 -
        // 124 * 2 = 120, so it takes up any remainder from the division.
        int topThird = (formWidth - gap * 2) / 3;
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.complex.add_dynamic"),
                button -> this.addDynamic()).m_252987_(x, 42, topThird, ROW_HEIGHT).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.add_refresh_bonus"),
                button -> this.addRefresh()).m_252987_(x + topThird + gap, 42, topThird, ROW_HEIGHT).m_253136_());
        this.flight = this.m_142416_(EditorWidgets.button(this.flightLabel(),
                button -> this.toggleFlight()).m_252987_(x + (topThird + gap) * 2, 42,
                        formWidth - (topThird + gap) * 2, ROW_HEIGHT).m_253136_());
        int detailY = this.f_96544_ - 84;
        int third = (formWidth - gap * 2) / 3;
        this.refreshAmount = new EditBox(this.f_96547_, x, detailY, third, ROW_HEIGHT,
                Component.m_237115_("screen.talent_editor.complex.refresh_amount"));
        this.refreshAmount.m_94199_(3);
        this.m_142416_(this.refreshAmount);
        this.applyRefresh = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.complex.apply_refresh"),
                button -> this.applyRefresh()).m_252987_(x + third + gap, detailY, third, ROW_HEIGHT).m_253136_());
        this.editSelected = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.complex.edit_dynamic"),
                button -> this.editSelected()).m_252987_(x + (third + gap) * 2, detailY,
                        formWidth - (third + gap) * 2, ROW_HEIGHT).m_253136_());
        int bottom = this.f_96544_ - 28;
        int half = (formWidth - gap) / 2;
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"),
                button -> this.returnOwner()).m_252987_(x, bottom, half, ROW_HEIGHT).m_253136_());
        this.remove = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.remove_effect"),
                EditorTheme.Tone.DANGER, button -> this.removeSelected()).m_252987_(
                        x + half + gap, bottom, formWidth - half - gap, ROW_HEIGHT).m_253136_());
        // Must come after all four detail and remove widgets exist, since syncSelection
        // dereferences each of them.
        this.syncSelection();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        // Panels are drawn before the super call so the widgets appear on top of them; rows and
        // status text come after.
        EditorTheme.panel(graphics, x - 7, 27, formWidth + 14, 42);
        EditorTheme.panel(graphics, x - 7, 70, formWidth + 14, Math.max(1, this.f_96544_ - 167));
        EditorTheme.panel(graphics, x - 7, this.f_96544_ - 91, formWidth + 14, 55);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280653_(this.f_96547_, Component.m_237115_(
                "screen.talent_editor.complex.help"), this.f_96543_ / 2, 28, -6639676);
        this.renderRows(graphics, mouseX, mouseY, x, formWidth);
        if (!this.status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, formWidth),
                    x, this.f_96544_ - 57, -6639676, false);
        }
    }

    /**
     * Draws only the rows that fit between y 82 and f_96544_ - 96; with f_96544_ 300 that is (204
     * - 82) / 20 = 6 rows. A shrinking row list pulls scroll back here, so 10 rows with scroll 7
     * becomes 4.
     */
    private void renderRows(GuiGraphics graphics, int mouseX, int mouseY, int x, int formWidth) {
        List<TalentDraft.EffectRow> rows = this.rows();
        int top = 82;
        int bottom = this.f_96544_ - 96;
        int visible = Math.max(1, (bottom - top) / ROW_HEIGHT);
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, rows.size() - visible)));
        int end = Math.min(rows.size(), this.scroll + visible);
        for (int index = this.scroll; index < end; index++) {
            TalentDraft.EffectRow row = rows.get(index);
            int y = top + (index - this.scroll) * ROW_HEIGHT;
            boolean selected = row.rawIndex() == this.selectedRawIndex;
            boolean hovered = mouseX >= x && mouseX < x + formWidth
                    && mouseY >= y - 3 && mouseY < y + 16;
            // The highlight box spans y - 3 to y + 16, the same band a click in m_6375_ maps to
            // this row.
            if (selected || hovered) {
                graphics.m_280509_(x, y - 3, x + formWidth, y + 16,
                        selected ? 0x7050A0E8 : 0x404A90E2);
            }
            String label;
            if (row.editableDynamicAttribute()) {
                TalentDraft.DynamicAttributeDraft value =
                        this.owner.draft().dynamicAttribute(row.rawIndex());
                label = Component.m_237110_("screen.talent_editor.complex.dynamic_row",
                        value.attribute().toString(),
                        sourceLabel(value.source()),
                        compact(value.base()),
                        compact(value.scale())).getString();
            } else if (row.editableDrawRefreshBonus()) {
                label = Component.m_237110_("screen.talent_editor.refresh_bonus",
                        (int) row.amount()).getString();
            } else {
                label = Component.m_237115_(
                        "screen.talent_editor.creative_flight_effect").getString();
            }
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(label, formWidth - 8),
                    x + 4, y, 0xFFE8E8E8, false);
        }
        if (rows.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_(
                    "screen.talent_editor.complex.empty"), this.f_96543_ / 2, top + 10, 0xFF808080);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int formWidth = Math.min(700, this.f_96543_ - 32);
            int x = (this.f_96543_ - formWidth) / 2;
            int top = 82;
            int bottom = this.f_96544_ - 96;
            if (mouseX >= x && mouseX < x + formWidth && mouseY >= top - 3 && mouseY < bottom) {
                // The + 3 aligns the click bands with the highlight boxes: mouseY 105 gives (105 -
                // 82 + 3) / 20 = 1, the second visible row, whose box covers 99 to 118.
                int index = this.scroll + (int) ((mouseY - top + 3) / ROW_HEIGHT);
                // Recomputes the visible count the same way renderRows does; a click past the last
                // whole row but above bottom is swallowed without changing the selection.
                if (index >= this.scroll + Math.max(1, (this.f_96544_ - top - 96) / ROW_HEIGHT))
                    return true;
                List<TalentDraft.EffectRow> rows = this.rows();
                if (index >= 0 && index < rows.size()) {
                    this.selectedRawIndex = rows.get(index).rawIndex();
                    this.syncSelection();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Uses the same visible count as renderRows, so the scroll limit agrees with what is
        // drawn.
        int visible = Math.max(1, (this.f_96544_ - 96 - 82) / ROW_HEIGHT);
        // Each wheel step moves three rows, and only the sign of delta counts, so a positive delta
        // scrolls up. The event is always reported as handled.
        this.scroll = Math.max(0, Math.min(this.scroll - (int) Math.signum(delta) * 3,
                Math.max(0, this.rows().size() - visible)));
        return true;
    }

    private void addDynamic() {
        // New dynamic attributes start on generic.attack_damage and are opened straight away for
        // editing with the flag set to true; the existing-row path in editSelected passes false.
        int rawIndex = this.owner.draft().addDynamicAttribute(
                new ResourceLocation("minecraft", "generic.attack_damage"));
        this.selectedRawIndex = rawIndex;
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new TalentDynamicAttributeScreen(
                    this.owner, this, this.bootstrap, rawIndex, true));
        }
    }

    private void editSelected() {
        TalentDraft.EffectRow selected = this.selected();
        // Does nothing without a selection or while f_96541_ is null, and only dynamic-attribute
        // rows can be opened.
        if (selected == null || this.f_96541_ == null)
            return;
        if (selected.editableDynamicAttribute()) {
            this.f_96541_.m_91152_(new TalentDynamicAttributeScreen(
                    this.owner, this, this.bootstrap, selected.rawIndex(), false));
        }
    }

    private void addRefresh() {
        this.selectedRawIndex = this.owner.draft().addDrawRefreshBonus();
        // The new bonus becomes the selection, so syncSelection fills the amount box from it.
        this.owner.markComplexUpdated("screen.talent_editor.refresh_bonus_added");
        this.status = Component.m_237115_(
                "screen.talent_editor.refresh_bonus_added").getString();
        this.syncSelection();
    }

    private void toggleFlight() {
        if (this.owner.draft().hasCreativeFlight()) {
            this.owner.draft().removeCreativeFlight();
            this.selectedRawIndex = -1;
            this.status = Component.m_237115_(
                    "screen.talent_editor.complex.flight_removed").getString();
        } else {
            // Turning flight on selects the new row; turning it off clears the selection, since
            // the flight row is gone.
            this.selectedRawIndex = this.owner.draft().addCreativeFlight();
            this.status = Component.m_237115_(
                    "screen.talent_editor.complex.flight_added").getString();
        }
        this.owner.markComplexUpdated("screen.talent_editor.complex.updated");
        // The button label is rebuilt from the draft after the change, so it shows the new on or
        // off state.
        this.flight.m_93666_(this.flightLabel());
        this.syncSelection();
    }

    private void applyRefresh() {
        TalentDraft.EffectRow selected = this.selected();
        if (selected == null || !selected.editableDrawRefreshBonus())
            return;
        try {
            int amount = Integer.parseInt(this.refreshAmount.m_94155_().strip());
            // Out-of-range values are thrown into the same catch as unparseable text, so 0, 101
            // and "abc" all end with the invalid-bonus status and leave the draft unchanged.
            if (amount < 1 || amount > 100) {
                throw new NumberFormatException();
            }
            this.owner.draft().updateDrawRefreshBonus(selected.rawIndex(), amount);
            this.owner.markComplexUpdated("screen.talent_editor.complex.updated");
            this.status = Component.m_237115_(
                    "screen.talent_editor.complex.refresh_updated").getString();
            this.syncSelection();
        } catch (NumberFormatException exception) {
            this.status = Component.m_237115_(
                    "screen.talent_editor.invalid_refresh_bonus").getString();
        }
    }

    private void removeSelected() {
        TalentDraft.EffectRow selected = this.selected();
        if (selected == null)
            return;
        this.owner.draft().removeEditableActiveEffect(selected.rawIndex());
        this.selectedRawIndex = -1;
        this.owner.markComplexUpdated("screen.talent_editor.complex.updated");
        this.status = Component.m_237115_("screen.talent_editor.effect_removed").getString();
        // The removed row may be the flight effect, so the flight label is refreshed from the
        // draft.
        if (this.flight != null) {
            this.flight.m_93666_(this.flightLabel());
        }
        this.syncSelection();
    }

    /**
     * Sets f_93623_ on each detail widget by the kind of selected row, and reloads the amount box
     * from the selected bonus (cast to int) or clears it. This overwrites any text typed but not
     * yet applied.
     */
    private void syncSelection() {
        TalentDraft.EffectRow selected = this.selected();
        boolean refresh = selected != null && selected.editableDrawRefreshBonus();
        this.refreshAmount.f_93623_ = refresh;
        this.applyRefresh.f_93623_ = refresh;
        this.editSelected.f_93623_ = selected != null && selected.editableDynamicAttribute();
        this.editSelected.m_93666_(Component.m_237115_(
                "screen.talent_editor.complex.edit_dynamic"));
        this.remove.f_93623_ = selected != null;
        this.refreshAmount.m_94144_(refresh ? Integer.toString((int) selected.amount()) : "");
    }

    private TalentDraft.EffectRow selected() {
        // Returns null when nothing is selected or the selected rawIndex is no longer among the
        // draft's rows, for example after a removal.
        return this.rows().stream().filter(row -> row.rawIndex() == this.selectedRawIndex)
                .findFirst().orElse(null);
    }

    private List<TalentDraft.EffectRow> rows() {
        return this.owner.draft().specialEffectRows();
    }

    private Component flightLabel() {
        return Component.m_237110_("screen.talent_editor.complex.flight",
                Component.m_237115_(this.owner.draft().hasCreativeFlight()
                        ? "options.on" : "options.off"));
    }

    private static String sourceLabel(String source) {
        return Component.m_237115_("screen.talent_editor.dynamic.source."
                + source).getString();
    }

    /**
     * Whole values print without a decimal point (2.0 gives "2"); others print to six places with
     * trailing zeros and a bare point stripped, so 1.5 gives "1.5" and 0.0000001 gives "0".
     */
    private static String compact(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.6f", value)
                .replaceFirst("0+$", "")
                .replaceFirst("\\.$", "");
    }

    /**
     * Returns to parent, not to owner; m_7379_ routes here as well, so both Back and closing the
     * screen lead to the same place.
     */
    private void returnOwner() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    @Override
    public void m_7379_() {
        this.returnOwner();
    }
}

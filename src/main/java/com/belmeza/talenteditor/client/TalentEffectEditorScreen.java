/*
 * Edits the active-effect rows of the draft held by the owning TalentEditScreen. Three buttons
 * open a ResourceReferencePickerScreen whose callback adds an attribute, a maintained effect or an
 * immunity. A scrollable list shows basicEffectRows with a gate marker, and a detail form edits
 * the selected row's amount and operation. The selection is tracked by rawIndex rather than list
 * position, so selectedRow finds the row again on every use and yields null once no row matches.
 * Change paths end in syncSelection, which enables the widgets and refills the form; it does
 * nothing until m_7856_ has created them. A shared EditorOptionPopup gets the first chance at
 * clicks, scrolls and keys, and swallows typed characters while it is open.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentEffectEditorScreen extends EditorScreen {
    /**
     * Operation names in the order the popup lists them; operationIndex indexes this list, and the
     * chosen name is what updateAttribute receives.
     */
    private static final List<String> OPERATIONS = List.of("addition", "multiply_base", "multiply_total");
    /**
     * Row pitch shared by renderRows, the hit test in m_6375_ and the scroll limit in m_6050_;
     * those three stay aligned only while they all divide by this value.
     */
    private static final int ROW_HEIGHT = 20;

    private final TalentEditScreen owner;
    private final EditorBootstrap bootstrap;

    /**
     * Compared with row.rawIndex() for highlighting and by selectedRow; set from the owner's add
     * methods and from clicks, and set to -1 by removeSelected.
     */
    private int selectedRawIndex;
    private int operationIndex;
    /**
     * Index of the first drawn row, clamped to 0..rows-visible in both renderRows and m_6050_.
     */
    private int scroll;
    private EditBox amountField;
    private Button operationButton;
    private Button applyButton;
    private Button removeButton;
    private Button gateButton;
    private final EditorOptionPopup options = new EditorOptionPopup();
    private String status = "";
    private int statusColor = -6639676;

    /**
     * selectedRawIndex may name no current row; syncSelection then treats the screen as having no
     * selection.
     */
    TalentEffectEditorScreen(TalentEditScreen owner, EditorBootstrap bootstrap, int selectedRawIndex) {
        super(Component.m_237115_("screen.talent_editor.effect_editor.manage_title"));
        this.owner = owner;
        this.bootstrap = bootstrap;
        this.selectedRawIndex = selectedRawIndex;
    }

    @Override
    protected void m_7856_() {
        // The form is f_96543_ less 16 pixels per side, capped at 700 and centred; f_96543_ 500
        // gives formWidth 468 and x 16. m_88315_ and m_6375_ repeat this arithmetic, so all three
        // must change together.
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int gap = 6;
        // Three columns with two 6-pixel gaps; the last button takes the remainder so rounding
        // never leaves the right edge short, e.g. formWidth 470 gives third 152 and a last width
        // of 470-316 = 154.
        int third = (formWidth - gap * 2) / 3;

        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.add_attribute"),
                button -> chooseAttribute()
        ).m_252987_(x, 43, third, 20).m_253136_());
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.add_maintained_effect"),
                button -> chooseMaintainedEffect()
        ).m_252987_(x + third + gap, 43, third, 20).m_253136_());
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.add_immunity"),
                button -> chooseImmunity()
        ).m_252987_(x + (third + gap) * 2, 43, formWidth - (third + gap) * 2, 20).m_253136_());

        int half = (formWidth - gap) / 2;
        // The detail row sits inside the lower panel that m_88315_ draws from f_96544_-89.
        int detailY = this.f_96544_ - 82;
        amountField = new EditBox(this.f_96547_, x, detailY, half, 20,
                Component.m_237115_("screen.talent_editor.form.amount"));
        amountField.m_94199_(48);
        m_142416_(amountField);

        operationButton = m_142416_(EditorWidgets.button(operationLabel(), button -> chooseOperation())
                .m_252987_(x + half + gap, detailY, formWidth - half - gap, 20).m_253136_());

        int bottom = this.f_96544_ - 28;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> returnOwner())
                .m_252987_(x, bottom, third, 20).m_253136_());
        applyButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.effect_editor.apply"),
                button -> applySelected()
        ).m_252987_(x + third + gap, bottom, third, 20).m_253136_());
        removeButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.remove_effect"),
                button -> removeSelected()
        ).m_252987_(x + (third + gap) * 2, bottom, formWidth - (third + gap) * 2, 20).m_253136_());
        gateButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.action_gate.open"),
                button -> editGate()
        ).m_252987_(x + formWidth - 100, 8, 100, 20).m_253136_());
        // Must run after every widget exists: syncSelection returns early while amountField is
        // null and otherwise writes to all four buttons.
        syncSelection();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        // listBottom, renderRows' bottom (f_96544_-96) and m_6375_'s bounds describe the same list
        // area; the middle panel is kept at least 1 pixel tall.
        int listBottom = this.f_96544_ - 91;
        EditorTheme.panel(graphics, x - 7, 27, formWidth + 14, 43);
        EditorTheme.panel(graphics, x - 7, 75, formWidth + 14, Math.max(1, listBottom - 75));
        EditorTheme.panel(graphics, x - 7, this.f_96544_ - 89, formWidth + 14, 54);
        // Panels are drawn before super, and the rows, status and popup after it; options.render
        // is last so the popup lies over the rest.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("screen.talent_editor.effect_editor.manage_help"),
                this.f_96543_ / 2, 29, -6639676);
        renderRows(graphics, mouseX, mouseY, x, formWidth);
        if (!status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, formWidth),
                    x, this.f_96544_ - 55, statusColor, false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    private void renderRows(GuiGraphics graphics, int mouseX, int mouseY, int x, int formWidth) {
        List<TalentDraft.EffectRow> rows = rows();
        int top = 84;
        int bottom = this.f_96544_ - 96;
        // Number of rows that fit, at least 1; f_96544_ 300 gives bottom 204 and (204-84)/20 = 6
        // rows.
        int visible = Math.max(1, (bottom - top) / ROW_HEIGHT);
        // Clamped every frame so that removals or a smaller screen cannot leave scroll past the
        // end; with 10 rows and 6 visible it stays within 0..4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));
        for (int index = scroll; index < Math.min(rows.size(), scroll + visible); index++) {
            TalentDraft.EffectRow row = rows.get(index);
            int y = top + (index - scroll) * ROW_HEIGHT;
            boolean selected = row.rawIndex() == selectedRawIndex;
            // The highlight and hover test cover y-3 up to y+15, 2 pixels short of the next row's
            // band.
            boolean hovered = mouseX >= x && mouseX < x + formWidth
                    && mouseY >= y - 3 && mouseY < y + ROW_HEIGHT - 5;
            if (selected || hovered) {
                graphics.m_280509_(x, y - 3, x + formWidth, y + ROW_HEIGHT - 5,
                        selected ? 0x7050A0E8 : 0x404A90E2);
            }
            // The action is looked up under ACTIVE_EFFECTS with -1 and the row's rawIndex; the
            // same address is given to TalentActionGateScreen in editGate, so a saved gate shows
            // the marker here.
            JsonObject action = owner.draft().advancedAction(
                    TalentDraft.AdvancedActionLocation.ACTIVE_EFFECTS, -1, row.rawIndex());
            String gated = action.has("enabledWhen") || action.has("disabledWhen")
                    ? " " + Component.m_237115_("screen.talent_editor.action_gate.marked").getString()
                    : "";
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(owner.effectLabel(row) + gated, formWidth - 8),
                    x + 4, y, -1642761, false);
        }
        if (rows.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.talent_editor.effect_editor.empty"),
                    f_96543_ / 2, top + 10, -6639676);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The popup takes the click first; only unhandled left clicks inside the list area can
        // change the selection.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) {
            return true;
        }
        if (button == 0) {
            int formWidth = Math.min(700, this.f_96543_ - 32);
            int x = (this.f_96543_ - formWidth) / 2;
            int top = 84;
            int bottom = this.f_96544_ - 96;
            if (mouseX >= x && mouseX < x + formWidth && mouseY >= top - 3 && mouseY < bottom) {
                // Each row's band starts 3 pixels above its text, as the highlight does.
                int index = scroll + (int) ((mouseY - top + 3) / ROW_HEIGHT);
                // Clicks in the leftover strip below the last visible slot are consumed without
                // selecting; visible uses renderRows' formula. With f_96544_ 300 and scroll 0,
                // mouseY 203 gives (203-84+3)/20 = 6, which equals visible and is rejected.
                if (index >= scroll + Math.max(1, (f_96544_ - 84 - 96) / ROW_HEIGHT)) {
                    return true;
                }
                // A slot past the end of a short list falls through to super.
                if (index >= 0 && index < rows().size()) {
                    selectedRawIndex = rows().get(index).rawIndex();
                    status = "";
                    syncSelection();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) {
            return true;
        }
        int visible = Math.max(1, (this.f_96544_ - 96 - 84) / ROW_HEIGHT);
        // Each wheel step moves three rows against the sign of delta, toward the first row for
        // positive delta, clamped as in renderRows; scroll 4 with delta 1 becomes 1. Always
        // returning true keeps super from seeing scrolls.
        scroll = Math.max(0,
                Math.min(scroll - (int) Math.signum(delta) * 3, Math.max(0, rows().size() - visible)));
        return true;
    }

    private List<TalentDraft.EffectRow> rows() {
        // Queried from owner.draft() on every call; nothing here caches the list.
        return owner.draft().basicEffectRows();
    }

    private void chooseAttribute() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                    ResourceReferencePickerScreen.Source.ATTRIBUTE, bootstrap, this::addAttribute));
        }
    }

    private void addAttribute(ResourceLocation attribute) {
        // The owner returns the new row's rawIndex, which becomes the selection so the form opens
        // on the added row.
        selectedRawIndex = owner.addAttributeEffect(attribute);
        updated("screen.talent_editor.attribute_added", attribute);
    }

    private void chooseMaintainedEffect() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                    ResourceReferencePickerScreen.Source.MOB_EFFECT, bootstrap, this::addMaintainedEffect));
        }
    }

    private void addMaintainedEffect(ResourceLocation effect) {
        selectedRawIndex = owner.addMaintainedEffect(effect);
        updated("screen.talent_editor.maintained_effect_added", effect);
    }

    private void chooseImmunity() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                    ResourceReferencePickerScreen.Source.MOB_EFFECT, bootstrap, this::addImmunity));
        }
    }

    private void addImmunity(ResourceLocation effect) {
        selectedRawIndex = owner.addEffectImmunity(effect);
        updated("screen.talent_editor.immunity_added", effect);
    }

    private void updated(String key, Object argument) {
        // The status message takes the picked resource as its argument, and syncSelection refills
        // the form for the new selection.
        status = Component.m_237110_(key, argument).getString();
        statusColor = -11141291;
        syncSelection();
    }

    private void applySelected() {
        TalentDraft.EffectRow selected = selectedRow();
        // Immunity rows are left unchanged here, as is the case with no selection.
        if (selected == null || selected.editableImmunity()) {
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(amountField.m_94155_().strip());
            // Values that parse but are NaN, infinite or beyond ±1e12 are routed into the same
            // catch as unparsable text, so both show invalid_amount.
            if (!Double.isFinite(amount) || amount < -1_000_000_000_000.0D
                    || amount > 1_000_000_000_000.0D) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException ignored) {
            invalid("screen.talent_editor.form.invalid_amount");
            return;
        }
        if (selected.editableMaintainedEffect()) {
            // Effect levels are whole amplifiers in the 0..255 range.
            if (amount != Math.rint(amount) || amount < 0.0D || amount > 255.0D) {
                invalid("screen.talent_editor.invalid_effect_level");
                return;
            }
            // E.g. "3.0" passes and is stored as amplifier 3, while "2.5" or "256" show
            // invalid_effect_level.
            owner.draft().updateMaintainedEffectAmplifier(selected.rawIndex(), (int) amount);
        } else if (selected.editableAttribute()) {
            // Attribute rows store the amount together with the operation last chosen in the
            // popup.
            owner.draft().updateAttribute(selected.rawIndex(), amount, OPERATIONS.get(operationIndex));
        } else {
            // Rows that are neither kind return without a status message.
            return;
        }
        // The owner is told of the change first; then the status is set and the form is refilled
        // from the updated row.
        owner.markEffectUpdated(selected.rawIndex(), "screen.talent_editor.effect_editor.applied");
        status = Component.m_237115_("screen.talent_editor.effect_editor.applied").getString();
        statusColor = -11141291;
        syncSelection();
    }

    private void removeSelected() {
        TalentDraft.EffectRow selected = selectedRow();
        if (selected == null) {
            return;
        }
        owner.draft().removeEditableActiveEffect(selected.rawIndex());
        // Selection becomes -1, so syncSelection refreshes the widgets from whatever selectedRow
        // now finds.
        selectedRawIndex = -1;
        owner.markComplexUpdated("screen.talent_editor.effect_removed");
        status = Component.m_237115_("screen.talent_editor.effect_removed").getString();
        statusColor = -11141291;
        syncSelection();
    }

    private void editGate() {
        TalentDraft.EffectRow row = selectedRow();
        if (row != null && f_96541_ != null) {
            f_96541_.m_91152_(new TalentActionGateScreen(this, owner,
                    TalentDraft.AdvancedActionLocation.ACTIVE_EFFECTS, -1, row.rawIndex()));
        }
    }

    private void invalid(String key) {
        status = Component.m_237115_(key).getString();
        statusColor = -34953;
    }

    private void syncSelection() {
        TalentDraft.EffectRow selected = selectedRow();
        // Amount editing applies to attribute and maintained-effect rows; only attribute rows get
        // the operation button.
        boolean amountEditable = selected != null
                && (selected.editableAttribute() || selected.editableMaintainedEffect());
        if (amountField == null) {
            return;
        }
        amountField.f_93624_ = amountEditable;
        amountField.f_93623_ = amountEditable;
        operationButton.f_93624_ = selected != null && selected.editableAttribute();
        operationButton.f_93623_ = operationButton.f_93624_;
        applyButton.f_93623_ = amountEditable;
        removeButton.f_93623_ = selected != null;
        gateButton.f_93623_ = selected != null;
        if (!amountEditable) {
            amountField.m_94144_("");
            return;
        }
        amountField.m_94144_(compact(selected.amount()));
        // indexOf yields -1 for an operation not in OPERATIONS, which Math.max turns into 0.
        operationIndex = selected.editableAttribute()
                ? Math.max(0, OPERATIONS.indexOf(selected.operation()))
                : 0;
        operationButton.m_93666_(operationLabel());
    }

    private TalentDraft.EffectRow selectedRow() {
        // Linear search by rawIndex returning the first match or null, so a stale selectedRawIndex
        // yields no selection.
        return rows().stream()
                .filter(row -> row.rawIndex() == selectedRawIndex)
                .findFirst().orElse(null);
    }

    private void chooseOperation() {
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                OPERATIONS.stream()
                        .map(value -> Component.m_237115_("screen.talent_editor.operation." + value))
                        .toList(), operationIndex, index -> {
                    // Only the index and label change here; the row itself changes when apply is
                    // pressed.
                    operationIndex = index;
                    operationButton.m_93666_(operationLabel());
                }, this.f_96544_);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // An open popup takes keys before the screen's widgets.
        if (options.keyPressed(keyCode, f_96544_)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private Component operationLabel() {
        return Component.m_237115_("screen.talent_editor.operation." + OPERATIONS.get(operationIndex));
    }

    private void returnOwner() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(owner);
        }
    }

    @Override
    public void m_7379_() {
        // Unapplied text in the amount field is dropped when returning to the owner.
        returnOwner();
    }

    private static String compact(double value) {
        // Whole values print with no decimal point (3.0 gives "3"). Others get 8 decimals, then
        // trailing zeros and a bare point are cut, e.g. 0.25 gives "0.25000000" and then "0.25",
        // while 1e-9 becomes "0.", then "0". Locale.ROOT keeps the separator a '.' so the patterns
        // match.
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.8f", value)
                .replaceFirst("0+$", "").replaceFirst("\\.$", "");
    }
}

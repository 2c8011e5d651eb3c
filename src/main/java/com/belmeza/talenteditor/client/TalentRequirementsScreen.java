/*
 * Full-screen editor for a talent's requirement list. The constructor copies the mode, editable
 * flag and rows from the parent's requirements draft into a private working list. Rows are picked
 * from a scrolling list on the left and edited in the fields on the right. Before selection, type,
 * operator, picker or row-count changes, flushSelected parses the fields back into the current
 * row, and a parse failure blocks the action and shows a status message. Only apply passes the
 * list back to the parent; cancel and close return to the previous screen and drop all edits.
 */
package com.belmeza.talenteditor.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Dedicated requirement editor so mode, type and target are visible at the same time. */
public final class TalentRequirementsScreen extends EditorScreen {
    /**
     * Pixel pitch of one list row; rendering, click hit-testing and scrolling all divide by it, so
     * the three stay aligned only while they share this value.
     */
    private static final int ROW_HEIGHT = 18;
    /**
     * Upper bound on the working list; addRow refuses past it and syncWidgets uses it to gate the
     * add action.
     */
    private static final int MAX_ROWS = 256;
    /**
     * Order matters: popup entries are built from this list and selectOperator maps the chosen
     * popup index straight back into it.
     */
    private static final List<String> OPERATORS = List.of("lt", "lte", "eq", "neq", "gte", "gt");
    private final TalentEditScreen parent;
    private final Screen returnScreen;
    /**
     * Working copy of the rows; the parent only sees it through the unmodifiable copy made in
     * apply.
     */
    private final ArrayList<TalentDraft.RequirementRow> rows = new ArrayList<>();
    private TalentDraft.RequirementMode mode;
    private final boolean editable;
    /**
     * Index into rows, or -1 when nothing is selected; every read goes through selectedRow, which
     * range-checks it.
     */
    private int selected = -1;
    /**
     * Index of the first visible row, clamped again on each render and scroll so that removals
     * cannot leave it past the end.
     */
    private int scroll;
    private Button modeButton;
    private Button typeButton;
    private Button addButton;
    private Button removeButton;
    private Button applyButton;
    private Button chooseButton;
    private Button operatorButton;
    private EditBox targetField;
    private EditBox amountField;
    private final EditorOptionPopup options = new EditorOptionPopup();
    /**
     * Message drawn under the form; an empty or blank string hides it.
     */
    private String status = "";

    /**
     * Uses the parent as the return screen, so closing goes back to the talent editor.
     */
    public TalentRequirementsScreen(TalentEditScreen parent) {
        this(parent, parent);
    }

    TalentRequirementsScreen(TalentEditScreen parent, Screen returnScreen) {
        super(Component.m_237115_("screen.talent_editor.requirements.title"));
        this.parent = parent;
        this.returnScreen = returnScreen;
        // Mode, editability and rows are read once here; later changes to the parent draft are not
        // seen by this screen.
        TalentDraft.RequirementsDraft draft = parent.requirements();
        this.mode = draft.mode();
        this.editable = draft.editable();
        this.rows.addAll(draft.rows());
    }

    /**
     * Splits the form into a left list column taking 52% of the width and a right editing column.
     * For a screen 700 wide: form 650, x 25, left 331, rightX 368, right 307, and the choose
     * button gets min(82, max(58, 102)) = 82.
     */
    @Override protected void m_7856_() {
        int formWidth = Math.min(650, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int gap = 12;
        int leftWidth = Math.max(120, (formWidth - gap) * 52 / 100);
        int rightX = x + leftWidth + gap;
        int rightWidth = formWidth - leftWidth - gap;
        this.modeButton = m_142416_(EditorWidgets.button(modeLabel(), button -> cycleMode()).m_252987_(x, 38, leftWidth, 20).m_253136_());
        this.typeButton = m_142416_(EditorWidgets.button(typeLabel(), button -> chooseType()).m_252987_(rightX, 38, rightWidth, 20).m_253136_());
        int chooseWidth = Math.min(82, Math.max(58, rightWidth / 3));
        this.targetField = new EditBox(this.f_96547_, rightX, 81, rightWidth - chooseWidth - 6, 20,
                Component.m_237115_("screen.talent_editor.requirements.target"));
        this.targetField.m_94199_(256); m_142416_(this.targetField);
        this.chooseButton = m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.requirements.choose"), button -> openPicker())
                .m_252987_(rightX + rightWidth - chooseWidth, 81, chooseWidth, 20).m_253136_());
        this.amountField = new EditBox(this.f_96547_, rightX + 96, 124, rightWidth - 96, 20,
                Component.m_237115_("screen.talent_editor.requirements.amount"));
        this.amountField.m_94199_(16); m_142416_(this.amountField);
        this.operatorButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> chooseOperator())
                .m_252987_(rightX, 124, 90, 20).m_253136_());
        int actionY = this.f_96544_ - 52;
        this.addButton = m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.requirements.add"), button -> addRow())
                .m_252987_(x, actionY, (leftWidth - 6) / 2, 20).m_253136_());
        this.removeButton = m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.requirements.remove"), button -> removeRow())
                .m_252987_(x + (leftWidth + 6) / 2, actionY, (leftWidth - 6) / 2, 20).m_253136_());
        int backWidth = 76;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> m_7379_()).m_252987_(x, this.f_96544_ - 28, backWidth, 20).m_253136_());
        this.applyButton = m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.requirements.apply"), button -> apply())
                .m_252987_(x + backWidth + 6, this.f_96544_ - 28, formWidth - backWidth - 6, 20).m_253136_());
        if (!this.editable) this.status = Component.m_237115_("screen.talent_editor.requirements.advanced_read_only").getString();
        // If this method runs again while rows exist, the earlier selection is kept but clamped
        // into range; when the screen is first opened, -1 becomes 0 so the first row is
        // preselected.
        if (!rows.isEmpty()) this.selected = Math.min(Math.max(0, selected), rows.size() - 1);
        syncWidgets();
    }

    /**
     * Order of drawing: panels, then the widgets, then the text labels and row list, with the
     * option popup last so it overlaps everything.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        this.m_280273_(g);
        // The layout math repeats the widget-building method; both must change together or the
        // panels and labels will drift from the widgets.
        int formWidth = Math.min(650, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int leftWidth = Math.max(120, (formWidth - 12) * 52 / 100);
        int rightX = x + leftWidth + 12;
        int rightWidth = formWidth - leftWidth - 12;
        EditorTheme.panel(g, x - 7, 30, leftWidth + 14, Math.max(160, this.f_96544_ - 91));
        EditorTheme.panel(g, rightX - 7, 30, rightWidth + 14, Math.max(160, this.f_96544_ - 91));
        super.m_88315_(g, mouseX, mouseY, delta);
        EditorTheme.title(g, this.f_96547_, this.f_96539_, this.f_96543_);
        g.m_280614_(this.f_96547_, Component.m_237110_("screen.talent_editor.requirements.list", rows.size()), x, 65, 0xFF9AAFC4, false);
        g.m_280614_(this.f_96547_, targetLabel(), rightX, 70, 0xFF9AAFC4, false);
        TalentDraft.RequirementRow current = selectedRow();
        if (current != null && current.type() != TalentDraft.RequirementType.TALENT)
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.requirements.amount"), rightX, 113, 0xFF9AAFC4, false);
        TalentDraft.RequirementRow diagnosticRow = selectedRow();
        if (diagnosticRow != null) {
            // Diagnostics read the live text in the target field rather than the stored row, so
            // unsaved typing is checked as the user types.
            ReferenceDiagnostics.Summary references = ReferenceDiagnostics.summarize(parent.bootstrap(), referenceSource(diagnosticRow),
                    targetField == null ? diagnosticRow.target().toString() : targetField.m_94155_(), false);
            g.m_280056_(f_96547_, f_96547_.m_92834_(ReferenceDiagnostics.label(references).getString(), rightWidth),
                    rightX, 153, ReferenceDiagnostics.color(references), false);
        }
        g.m_280554_(this.f_96547_, Component.m_237115_("screen.talent_editor.requirements.help"), rightX, 165, rightWidth, 0x808080);
        renderRows(g, mouseX, mouseY, x, leftWidth);
        // The same status line carries validation errors while editable (red) and the read-only
        // notice otherwise (orange).
        if (!status.isBlank()) g.m_280056_(this.f_96547_, f_96547_.m_92834_(status, rightWidth), rightX, this.f_96544_ - 47,
                this.editable ? 0xFF7777 : 0xFFAA55, false);
        options.render(g, f_96547_, f_96543_, f_96544_);
    }

    private void renderRows(GuiGraphics g, int mouseX, int mouseY, int x, int width) {
        // Rows fill the band from y 80 to 62 pixels above the bottom; at least one row counts as
        // visible even on very short screens.
        int top = 80; int bottom = this.f_96544_ - 62;
        int visible = Math.max(1, (bottom - top) / ROW_HEIGHT);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));
        int end = Math.min(rows.size(), scroll + visible);
        for (int index = scroll; index < end; index++) {
            TalentDraft.RequirementRow row = rows.get(index);
            int y = top + (index - scroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y - 3 && mouseY < y + 14;
            if (index == selected || hovered) g.m_280509_(x, y - 3, x + width, y + 14, index == selected ? 0x7050A0E8 : 0x404A90E2);
            // Attribute rows show their operator and decimal value, for example " gte 4.0"; other
            // counted types show " >= 5"; talent rows have no suffix.
            String suffix = row.type() == TalentDraft.RequirementType.TALENT ? ""
                    : row.type() == TalentDraft.RequirementType.ATTRIBUTE
                            ? " " + row.operator() + " " + row.attributeValue() : " >= " + row.amount();
            String label = Component.m_237115_(typeKey(row.type())).getString() + " · " + row.target() + suffix;
            g.m_280056_(f_96547_, f_96547_.m_92834_(label, width - 8), x + 4, y, editable ? 0xE8E8E8 : 0x909090, false);
        }
        if (rows.isEmpty()) g.m_280653_(f_96547_, Component.m_237115_("screen.talent_editor.requirements.empty"),
                x + width / 2, top + 8, 0x808080);
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // An open popup gets the click first, so list rows and widgets under it do not react.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        if (button == 0) {
            int formWidth = Math.min(650, this.f_96543_ - 32);
            int x = (this.f_96543_ - formWidth) / 2;
            int leftWidth = Math.max(120, (formWidth - 12) * 52 / 100);
            int top = 80; int bottom = this.f_96544_ - 62;
            int visible = Math.max(1, (bottom - top) / ROW_HEIGHT);
            if (mouseX >= x && mouseX < x + leftWidth && mouseY >= top - 3 && mouseY < bottom) {
                // Mouse y is converted to a row using the same top, ROW_HEIGHT and highlight band
                // as renderRows.
                int index = scroll + (int) ((mouseY - top + 3) / ROW_HEIGHT);
                // The scroll + visible bound keeps a click in the empty space below the last drawn
                // row from selecting a row that is scrolled out of view.
                if (index >= 0 && index < rows.size() && index < scroll + visible) { select(index); return true; }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) return true;
        int visible = Math.max(1, (this.f_96544_ - 62 - 80) / ROW_HEIGHT);
        // Each wheel notch moves three rows, and a positive delta scrolls toward the top. With 20
        // rows and 8 visible, scroll stays within 0..12.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta) * 3, Math.max(0, rows.size() - visible)));
        return true;
    }

    private void addRow() {
        // Flushing first stores the current row's edits; if they do not parse, nothing is added
        // and the error stays on screen.
        if (!editable || rows.size() >= MAX_ROWS || !flushSelected()) return;
        rows.add(new TalentDraft.RequirementRow(TalentDraft.RequirementType.TALENT,
                new ResourceLocation("custom", "required_talent"), 1));
        selected = rows.size() - 1; status = ""; syncWidgets();
    }

    private void removeRow() {
        if (!editable || selectedRow() == null) return;
        // Removing the last row selects the new last row, and emptying the list gives -1. Unsaved
        // field edits of the removed row are discarded, not flushed.
        rows.remove(selected); selected = Math.min(selected, rows.size() - 1); status = ""; syncWidgets();
    }

    private void select(int index) {
        // A failed flush keeps the old selection so the user can correct the invalid field.
        if (index == selected || !flushSelected()) return;
        selected = index; status = ""; syncWidgets();
    }

    private void cycleMode() {
        if (!editable) return;
        mode = mode == TalentDraft.RequirementMode.ALL ? TalentDraft.RequirementMode.ANY : TalentDraft.RequirementMode.ALL;
        modeButton.m_93666_(modeLabel());
    }

    private void chooseType() {
        if (!editable || selectedRow() == null || !flushSelected()) return;
        TalentDraft.RequirementType[] values = TalentDraft.RequirementType.values();
        // The popup lists every requirement type in enum order, so its index maps straight back
        // through values() in selectType, and the current type is preselected by ordinal.
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                Arrays.stream(values).map(type -> Component.m_237115_(typeKey(type))).toList(),
                selectedRow().type().ordinal(), this::selectType, f_96544_);
    }
    private void selectType(int index) {
        TalentDraft.RequirementRow old = rows.get(selected);
        TalentDraft.RequirementType[] values = TalentDraft.RequirementType.values();
        TalentDraft.RequirementType next = values[index];
        if (next == old.type()) return;
        // Switching to TALENT forces the count to 1; other types keep the old amount but at least
        // 1. A switch to ATTRIBUTE also resets the target to a fixed attribute id, because the old
        // id named a different kind of resource.
        long amount = next == TalentDraft.RequirementType.TALENT ? 1 : Math.max(1, old.amount());
        ResourceLocation target = next == TalentDraft.RequirementType.ATTRIBUTE
                ? new ResourceLocation("minecraft", "generic.attack_speed") : old.target();
        rows.set(selected, new TalentDraft.RequirementRow(next, target, amount));
        status = ""; syncWidgets();
    }

    private void chooseOperator() {
        TalentDraft.RequirementRow row = selectedRow();
        if (!editable || row == null || row.type() != TalentDraft.RequirementType.ATTRIBUTE || !flushSelected()) return;
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                OPERATORS.stream().map(value -> Component.m_237115_("screen.talent_editor.expression_condition.operator_help." + value)).toList(),
                Math.max(0, OPERATORS.indexOf(selectedRow().operator())), this::selectOperator, f_96544_);
    }
    /**
     * Runs only from the popup opened by chooseOperator, which flushed the row already; type,
     * target, amount and attribute value are carried over unchanged.
     */
    private void selectOperator(int index) {
        TalentDraft.RequirementRow row = selectedRow();
        rows.set(selected, new TalentDraft.RequirementRow(row.type(), row.target(), row.amount(),
                OPERATORS.get(index), row.attributeValue()));
        syncWidgets();
    }
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    @Override public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open every typed character is swallowed, so text does not leak into
        // the target or amount fields behind it.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    /**
     * Parses the target and amount fields into a new row that replaces the selected one. It
     * returns true with no change when nothing is selected or the screen is read-only, and false
     * with a status message on bad input.
     */
    private boolean flushSelected() {
        TalentDraft.RequirementRow old = selectedRow();
        if (old == null || !editable) return true;
        ResourceLocation target = ResourceLocation.m_135820_(targetField.m_94155_().strip());
        if (target == null) { status = Component.m_237115_("screen.talent_editor.requirements.invalid_target").getString(); return false; }
        // Talent rows always store a count of 1, and so do attribute rows, whose number lives in
        // attributeValue instead.
        long amount = 1; double attributeValue = old.attributeValue();
        if (old.type() == TalentDraft.RequirementType.ATTRIBUTE) {
            try { attributeValue = Double.parseDouble(amountField.m_94155_().strip());
                // NaN, infinities and values beyond ±1e9 are rejected through the same catch
                // branch as unparsable text.
                if (!Double.isFinite(attributeValue) || attributeValue < -1.0E9D || attributeValue > 1.0E9D) throw new NumberFormatException(); }
            catch (NumberFormatException ignored) { status = Component.m_237115_("screen.talent_editor.requirements.invalid_amount").getString(); return false; }
        } else if (old.type() != TalentDraft.RequirementType.TALENT) {
            try { amount = Long.parseLong(amountField.m_94155_().strip());
                boolean boundedCount = old.type() == TalentDraft.RequirementType.ITEM
                        || old.type() == TalentDraft.RequirementType.CATEGORY;
                // Item counts must be 1..1,000,000 and category counts 0..1,000,000; counter and
                // counter-category values may reach one trillion from 0.
                long max = boundedCount ? 1_000_000L : 1_000_000_000_000L;
                long min = old.type() == TalentDraft.RequirementType.ITEM ? 1L : 0L;
                if (amount < min || amount > max) throw new NumberFormatException(); }
            catch (NumberFormatException ignored) { status = Component.m_237115_("screen.talent_editor.requirements.invalid_amount").getString(); return false; }
        }
        rows.set(selected, new TalentDraft.RequirementRow(old.type(), target, amount, old.operator(),
                attributeValue));
        return true;
    }

    private void apply() {
        if (!editable || !flushSelected()) return;
        // The list is handed over as an unmodifiable copy, so later changes here cannot reach the
        // parent's data.
        parent.updateRequirements(mode, List.copyOf(rows));
        if (this.f_96541_ != null) this.f_96541_.m_91152_(returnScreen);
    }

    /**
     * Pushes the selected row and editability into the widgets. With no selection,
     * selectedEditable is false, which short-circuits the row.type() checks so the null row is
     * never read. Talent rows get no amount input, and only attribute rows get a working operator
     * choice; other types show a fixed operator label.
     */
    private void syncWidgets() {
        TalentDraft.RequirementRow row = selectedRow();
        boolean selectedEditable = editable && row != null;
        modeButton.f_93623_ = editable;
        typeButton.f_93623_ = selectedEditable;
        targetField.f_93623_ = selectedEditable;
        chooseButton.f_93623_ = selectedEditable;
        amountField.f_93623_ = selectedEditable && row.type() != TalentDraft.RequirementType.TALENT;
        amountField.f_93624_ = row != null && row.type() != TalentDraft.RequirementType.TALENT;
        operatorButton.f_93624_ = row != null && row.type() != TalentDraft.RequirementType.TALENT;
        operatorButton.f_93623_ = selectedEditable && row.type() == TalentDraft.RequirementType.ATTRIBUTE;
        addButton.f_93623_ = editable && rows.size() < MAX_ROWS;
        removeButton.f_93623_ = selectedEditable;
        applyButton.f_93623_ = editable;
        typeButton.m_93666_(typeLabel());
        modeButton.m_93666_(modeLabel());
        // Field text is overwritten from the stored row, so this must run only after a successful
        // flush or unsaved typing is lost.
        if (row == null) { targetField.m_94144_(""); amountField.m_94144_(""); }
        else { targetField.m_94144_(row.target().toString());
            amountField.m_94144_(row.type() == TalentDraft.RequirementType.ATTRIBUTE
                    ? Double.toString(row.attributeValue()) : Long.toString(row.amount()));
            operatorButton.m_93666_(Component.m_237115_(row.type() == TalentDraft.RequirementType.ATTRIBUTE
                    ? "screen.talent_editor.requirements.operator_short." + row.operator()
                    : "screen.talent_editor.requirements.operator_fixed")); }
    }

    private TalentDraft.RequirementRow selectedRow() {
        return selected >= 0 && selected < rows.size() ? rows.get(selected) : null;
    }
    private void openPicker() {
        TalentDraft.RequirementRow row = selectedRow();
        if (!editable || row == null || !flushSelected() || this.f_96541_ == null) return;
        ResourceReferencePickerScreen.Source source = referenceSource(row);
        this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, source, parent.bootstrap(), this::chooseTarget));
    }
    /**
     * Maps each requirement type to the picker catalogue of the same kind. The switch expression
     * must cover every enum constant, so a new type will not compile until a case is added here.
     */
    private static ResourceReferencePickerScreen.Source referenceSource(TalentDraft.RequirementRow row) {
        return switch (row.type()) {
            case TALENT -> ResourceReferencePickerScreen.Source.TALENT;
            case COUNTER -> ResourceReferencePickerScreen.Source.COUNTER;
            case COUNTER_CATEGORY -> ResourceReferencePickerScreen.Source.COUNTER_CATEGORY;
            case CATEGORY -> ResourceReferencePickerScreen.Source.CATEGORY;
            case ITEM -> ResourceReferencePickerScreen.Source.ITEM;
            case ATTRIBUTE -> ResourceReferencePickerScreen.Source.ATTRIBUTE;
        };
    }

    /**
     * Callback from the picker: it stores the id directly without validation and does not refresh
     * the fields, which are reloaded the next time syncWidgets runs.
     */
    void chooseTarget(ResourceLocation target) {
        TalentDraft.RequirementRow row = selectedRow();
        if (row == null) return;
        rows.set(selected, new TalentDraft.RequirementRow(row.type(), target, row.amount(), row.operator(), row.attributeValue()));
        status = "";
    }
    private Component modeLabel() {
        return Component.m_237115_("screen.talent_editor.requirements.mode." + mode.serializedName());
    }
    private Component typeLabel() {
        TalentDraft.RequirementRow row = selectedRow();
        return row == null ? Component.m_237115_("screen.talent_editor.requirements.no_selection") : Component.m_237115_(typeKey(row.type()));
    }
    private Component targetLabel() {
        TalentDraft.RequirementRow row = selectedRow();
        String suffix = row == null ? "none" : row.type().serializedName();
        return Component.m_237115_("screen.talent_editor.requirements.target." + suffix);
    }
    private static String typeKey(TalentDraft.RequirementType type) {
        return "screen.talent_editor.requirements.type." + type.serializedName();
    }
    /**
     * Leaves without applying, so all edits made on this screen are dropped; the cancel button
     * routes here too.
     */
    @Override public void m_7379_() { if (this.f_96541_ != null) this.f_96541_.m_91152_(returnScreen); }
}

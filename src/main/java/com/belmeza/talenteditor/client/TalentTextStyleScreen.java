/*
 * Edits a talent's name and descriptions as a list of styled text parts, each with literal text, a
 * translation key, an optional color and bold and italic flags. The left pane lists the parts with
 * scrolling and selection; the right pane edits the selected part and shows a live preview. Edits
 * stay in the widgets until flushSelected validates them and writes a new draft into entries,
 * which happens before switching rows, adding a part and applying. Apply sends the first entry as
 * the name and the rest as descriptions to parent.updateTextStyles, then returns to returnScreen.
 */
package com.belmeza.talenteditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class TalentTextStyleScreen extends EditorScreen {
    /**
     * Height of one list row in pixels; rendering, clicking and scrolling all use it.
     */
    private static final int ROW_HEIGHT = 18;
    /**
     * Cap on descriptions, checked when adding; the name entry at index 0 does not count.
     */
    private static final int MAX_DESCRIPTIONS = 64;

    private final TalentEditScreen parent;
    private final Screen returnScreen;
    /**
     * Index 0 holds the name and every later index a description; loadSelection keeps the list
     * non-empty.
     */
    private final ArrayList<LocalizedTextDraft> entries = new ArrayList<>();
    /**
     * Row whose values the form shows; flushSelected writes the form back to this index.
     */
    private int selectedIndex;
    /**
     * First visible row, clamped each frame by renderParts and on every wheel scroll.
     */
    private int scroll;
    private EditBox literalField;
    private EditBox translationField;
    private EditBox colorField;
    private Button boldButton;
    private Button italicButton;
    private Button removeButton;
    /**
     * Toggle state of the form, copied into the draft only by flushSelected.
     */
    private boolean bold;
    private boolean italic;
    private String status = "";

    public TalentTextStyleScreen(TalentEditScreen parent) {
        this(parent, parent);
    }

    TalentTextStyleScreen(TalentEditScreen parent, Screen returnScreen) {
        super(Component.m_237115_("screen.talent_editor.text.title"));
        this.parent = parent;
        this.returnScreen = returnScreen;
        TalentDraft.TextStylesDraft source = parent.textStyles();
        entries.add(source.name());
        entries.addAll(source.descriptions());
    }

    @Override
    protected void m_7856_() {
        int divider = divider();
        int x = divider + 12;
        // The right pane starts 12 pixels past the divider and is at least 80 wide; at width 400
        // the divider is 136, x is 148 and formWidth is 238.
        int formWidth = Math.max(80, f_96543_ - x - 14);
        literalField = field(x, 48, formWidth, 1024);
        translationField = field(x, 81, formWidth, 1024);
        colorField = field(x, 114, formWidth, 9);
        colorField.m_257771_(Component.m_237115_("screen.talent_editor.text.color_hint"));

        int gap = 6;
        int toggleWidth = (formWidth - gap) / 2;
        boldButton = m_142416_(EditorWidgets.button(boldLabel(), button -> {
                    bold = !bold;
                    button.m_93666_(boldLabel());
                }).m_252987_(x, 142, toggleWidth, 20)
                .m_253136_());
        italicButton = m_142416_(EditorWidgets.button(italicLabel(), button -> {
                    italic = !italic;
                    button.m_93666_(italicLabel());
                }).m_252987_(x + toggleWidth + gap, 142, formWidth - toggleWidth - gap, 20)
                .m_253136_());

        // Add and Remove share the left pane below the list; at divider 136, Add is 54 wide and
        // Remove 52.
        int listButtonWidth = Math.max(44, (divider - 28) / 2);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.text.add_description"),
                        button -> addDescription())
                .m_252987_(12, f_96544_ - 55, listButtonWidth, 20)
                .m_253136_());
        removeButton = m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.text.remove_description"),
                        button -> removeDescription())
                .m_252987_(18 + listButtonWidth, f_96544_ - 55, divider - listButtonWidth - 30, 20)
                .m_253136_());

        int bottomWidth = Math.max(64, (formWidth - gap) / 2);
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> returnToParent())
                .m_252987_(x, f_96544_ - 28, bottomWidth, 20)
                .m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.text.apply"), EditorTheme.Tone.PRIMARY, button -> apply())
                .m_252987_(x + bottomWidth + gap, f_96544_ - 28, formWidth - bottomWidth - gap, 20)
                .m_253136_());
        // Runs last because it writes the fields and the toggle and remove buttons, which must
        // exist by then.
        loadSelection();
    }

    /**
     * Each edit clears status, so an error message disappears once a field changes.
     */
    private EditBox field(int x, int y, int width, int maxLength) {
        EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maxLength);
        field.m_94151_(ignored -> status = "");
        m_142416_(field);
        return field;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int divider = divider();
        int x = divider + 12;
        int formWidth = Math.max(80, f_96543_ - x - 14);
        EditorTheme.panel(graphics, 5, 27, divider - 8, Math.max(1, f_96544_ - 64));
        EditorTheme.panel(graphics, x - 7, 27, formWidth + 14, Math.max(1, f_96544_ - 64));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.text.parts"), 12, 34, 0xFF9AAFC4, false);
        renderParts(graphics, mouseX, mouseY, divider);
        label(graphics, "screen.talent_editor.text.literal", x, 37);
        label(graphics, "screen.talent_editor.text.translation", x, 70);
        label(graphics, "screen.talent_editor.text.color", x, 103);
        renderPreview(graphics, x, formWidth);
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, formWidth), x, f_96544_ - 47, 0xFFF09B9B, false);
        }
    }

    private void renderParts(GuiGraphics graphics, int mouseX, int mouseY, int divider) {
        int top = 51;
        // Counts the rows that fit between the top at 51 and a 65-pixel bottom band, at least 1; a
        // height of 240 gives 124 / 18 = 6 rows. The clamp then keeps the last page full, so with
        // 10 entries scroll stays within 0..4.
        int rows = Math.max(1, (f_96544_ - top - 65) / ROW_HEIGHT);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - rows)));
        int end = Math.min(entries.size(), scroll + rows);
        for (int index = scroll; index < end; index++) {
            int y = top + (index - scroll) * ROW_HEIGHT;
            boolean selected = selectedIndex == index;
            // The hover band runs from 3 pixels above the text to 14 below, the same band the
            // click handler maps to a row.
            boolean hovered = mouseX >= 9 && mouseX < divider - 7 && mouseY >= y - 3 && mouseY < y + 14;
            if (selected || hovered) {
                graphics.m_280509_(9, y - 3, divider - 7, y + 14, selected ? 0x7050A0E8 : 0x404A90E2);
            }
            // Descriptions are numbered by their list index, so the first description shows as 1
            // because the name holds index 0.
            String type = index == 0
                    ? Component.m_237115_("screen.talent_editor.text.name_part").getString()
                    : Component.m_237110_("screen.talent_editor.text.description_part", index).getString();
            String label = type + " · " + entries.get(index).fallbackText();
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(label, divider - 26), 13, y, 0xE0E0E0, false);
        }
    }

    private void renderPreview(GuiGraphics graphics, int x, int formWidth) {
        Integer parsedColor = RarityDraft.tryParseColor(colorField.m_94155_());
        // An empty or unparseable color shows a fixed fallback swatch; otherwise only the low 24
        // bits are kept and made opaque.
        int swatch = parsedColor == null ? 0xFF777777 : 0xFF000000 | parsedColor & 0x00FFFFFF;
        graphics.m_280509_(x + Math.min(70, formWidth - 14), 102,
                x + Math.min(81, formWidth - 3), 111, swatch);
        String literal = literalField.m_94155_();
        String translation = translationField.m_94155_().strip();
        // The preview reads the fields directly, so it shows unsaved edits: a non-blank literal
        // wins, then the translation key, then a placeholder.
        MutableComponent preview = !literal.isBlank()
                ? Component.m_237113_(literal)
                : translation.isBlank()
                ? Component.m_237115_("screen.talent_editor.text.preview_empty")
                : Component.m_237115_(translation);
        int textColor = parsedColor == null ? 0xFFD0D0D0 : 0xFF000000 | parsedColor & 0x00FFFFFF;
        // The style color drops alpha, and the same bold and italic flags the buttons show are
        // applied.
        preview.m_130938_(style -> style.m_178520_(textColor & 0x00FFFFFF).m_131136_(bold).m_131155_(italic));
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.text.preview"), x, 170, 0xFF9AAFC4, false);
        graphics.m_280614_(f_96547_, preview, x, 184, textColor, false);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(f_96547_, Component.m_237115_(key), x, y, 0xFF9AAFC4, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= 9 && mouseX < divider() - 7
                && mouseY >= 48 && mouseY < f_96544_ - 65) {
            // The row comes from mouse y, with each row's band starting 3 pixels above its text as
            // the highlight does. For example, y 90 with scroll 2 gives 2 + 42 / 18 = 4.
            // The selection only moves if the current form flushes; a click on the selected row
            // falls through.
            int index = scroll + (int) ((mouseY - 48) / ROW_HEIGHT);
            // The upper bound repeats renderParts' row count, so clicks in the blank space below
            // the last drawn row select nothing.
            if (index >= 0 && index < entries.size() && index < scroll + Math.max(1, (f_96544_ - 51 - 65) / ROW_HEIGHT)
                    && index != selectedIndex && flushSelected()) {
                selectedIndex = index;
                loadSelection();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Over the list pane each wheel step moves 3 rows, up for a positive delta; from scroll 4
        // a delta of 1 gives 1, and the result is clamped as in renderParts.
        if (mouseX < divider()) {
            int rows = Math.max(1, (f_96544_ - 51 - 65) / ROW_HEIGHT);
            scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta) * 3,
                    Math.max(0, entries.size() - rows)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void addDescription() {
        // Flushing first keeps the current edits and blocks adding while the form is invalid.
        if (!flushSelected()) {
            return;
        }
        // entries.size() - 1 is the description count, since index 0 is the name.
        if (entries.size() - 1 >= MAX_DESCRIPTIONS) {
            status = Component.m_237115_("screen.talent_editor.text.too_many_descriptions").getString();
            return;
        }
        // The new entry is blank, so it must be filled in before another row can be selected or
        // Apply can succeed.
        entries.add(LocalizedTextDraft.literal(""));
        selectedIndex = entries.size() - 1;
        loadSelection();
    }

    /**
     * Removes the selected description without flushing, because its edits go with it; the name at
     * index 0 can never be removed. With the name plus two descriptions and index 2 selected, the
     * selection moves to index 1.
     */
    private void removeDescription() {
        if (selectedIndex <= 0 || selectedIndex >= entries.size()) {
            return;
        }
        entries.remove(selectedIndex);
        selectedIndex = Math.min(selectedIndex, entries.size() - 1);
        loadSelection();
    }

    private boolean flushSelected() {
        // On an out-of-range index or failed validation nothing is written and false is returned,
        // so callers keep the current selection and status shows why.
        if (selectedIndex < 0 || selectedIndex >= entries.size()) {
            return false;
        }
        String literal = literalField.m_94155_();
        String translation = translationField.m_94155_().strip();
        // A part needs literal text or a translation key; the literal is stored as typed, while
        // the key is stripped.
        if (literal.isBlank() && translation.isBlank()) {
            status = Component.m_237115_("screen.talent_editor.text.value_required").getString();
            return false;
        }
        // A blank color field stores no color; a non-blank one must parse or the flush is refused.
        Optional<Integer> color = Optional.empty();
        String rawColor = colorField.m_94155_().strip();
        if (!rawColor.isBlank()) {
            Integer parsed = RarityDraft.tryParseColor(rawColor);
            if (parsed == null) {
                status = Component.m_237115_("screen.talent_editor.text.invalid_color").getString();
                return false;
            }
            color = Optional.of(parsed);
        }
        entries.set(selectedIndex, new LocalizedTextDraft(literal, translation, color, bold, italic));
        status = "";
        return true;
    }

    /**
     * Fills the form from the entry at selectedIndex after clamping the index, replacing any
     * unsaved form edits.
     */
    private void loadSelection() {
        if (entries.isEmpty()) {
            entries.add(LocalizedTextDraft.literal(""));
        }
        selectedIndex = Math.max(0, Math.min(selectedIndex, entries.size() - 1));
        LocalizedTextDraft selected = entries.get(selectedIndex);
        literalField.m_94144_(selected.literal());
        translationField.m_94144_(selected.translation());
        colorField.m_94144_(selected.color().map(RarityDraft::formatColor).orElse(""));
        bold = selected.bold();
        italic = selected.italic();
        boldButton.m_93666_(boldLabel());
        italicButton.m_93666_(italicLabel());
        // f_93623_ is true only while a description is selected, matching the guard in
        // removeDescription.
        removeButton.f_93623_ = selectedIndex > 0;
        status = "";
    }

    private Component boldLabel() {
        return Component.m_237115_(bold ? "screen.talent_editor.text.bold_yes" : "screen.talent_editor.text.bold_no");
    }

    private Component italicLabel() {
        return Component.m_237115_(italic ? "screen.talent_editor.text.italic_yes" : "screen.talent_editor.text.italic_no");
    }

    /**
     * After the selected row is flushed, every other entry is checked too, because only the
     * selected one was validated just now.
     */
    private void apply() {
        if (!flushSelected()) {
            return;
        }
        if (entries.stream().anyMatch(entry -> entry.literal().isBlank() && entry.translation().isBlank())) {
            status = Component.m_237115_("screen.talent_editor.text.value_required").getString();
            return;
        }
        // The descriptions go over as an unmodifiable copy, so later changes to entries do not
        // reach the parent.
        parent.updateTextStyles(entries.get(0), List.copyOf(entries.subList(1, entries.size())));
        returnToParent();
    }

    private void returnToParent() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(returnScreen);
        }
    }

    /**
     * Bold and italic are copied before the super call and written back after it, with both labels
     * refreshed, so unsaved toggles are not replaced by the values loadSelection reads from the
     * stored entry.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // EditorScreen keeps the typed text; the bold and italic choices are kept here.
        boolean keptBold = bold;
        boolean keptItalic = italic;
        super.m_6574_(minecraft, width, height);
        bold = keptBold;
        italic = keptItalic;
        boldButton.m_93666_(boldLabel());
        italicButton.m_93666_(italicLabel());
    }

    @Override
    public void m_7379_() {
        returnToParent();
    }

    /**
     * Left pane width is 34 percent of the screen and at least 130; width 300 gives 102, which is
     * raised to 130.
     */
    private int divider() {
        return Math.max(130, f_96543_ * 34 / 100);
    }
}

/*
 * Edits a working copy of the attribute modifier drafts it receives from a
 * ConfiguredItemEditScreen. A scrollable list on the left selects one entry, and a form on the
 * right shows that entry's attribute, amount, operation, slots and key. Switching rows, opening a
 * picker, adding and applying each call saveSelected first. saveSelected validates the form and
 * writes it into the draft, so a bad field blocks the action and shows a status line. loadSelected
 * copies the chosen entry into the form and turns the controls on or off, while selectedSlots and
 * operationIndex hold the form's slot and operation state between the two calls. Apply hands an
 * immutable copy to the parent, and cancel or close returns without it.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ConfiguredItemAttributeScreen extends EditorScreen {
    /**
     * addModifier checks this cap and shows the limit status instead of adding a new entry once
     * the list reaches it.
     */
    private static final int MAX_MODIFIERS = 256;
    /**
     * drawList, click hit testing and visibleRows all scale by this value, so the rows drawn and
     * the rows clicked stay in step.
     */
    private static final int ROW_HEIGHT = 27;
    /**
     * operationIndex indexes this list, while drafts store the string itself, which also forms the
     * translation key suffix.
     */
    private static final List<String> OPERATIONS =
            List.of("addition", "multiply_base", "multiply_total");

    private final ConfiguredItemEditScreen parent;
    private final EditorBootstrap bootstrap;
    /**
     * Edits stay in this copy until apply passes an immutable copy to parent.
     */
    private final ArrayList<ConfiguredItemDraft.AttributeModifierDraft> modifiers;
    private final EditorOptionPopup options = new EditorOptionPopup();
    /**
     * Holds the slots the form currently shows for the selected entry; they reach the draft only
     * through saveSelected.
     */
    private final ArrayList<String> selectedSlots = new ArrayList<>();
    /**
     * Index into modifiers of the entry shown in the form, or -1 when the list is empty; form
     * actions check it before touching modifiers.
     */
    private int selected;
    /**
     * First visible list row, clamped in drawList and the scroll handler to the range 0 to size
     * minus visibleRows.
     */
    private int scroll;
    private int operationIndex;
    private EditBox attributeField;
    private EditBox amountField;
    private EditBox keyField;
    private Button operationButton;
    private Button slotsButton;
    private Button deleteButton;
    private Button chooseButton;
    /**
     * Holds the message from the last failed validation; typing in any field or calling
     * loadSelected clears it.
     */
    private String status = "";

    public ConfiguredItemAttributeScreen(
            ConfiguredItemEditScreen parent,
            EditorBootstrap bootstrap,
            List<ConfiguredItemDraft.AttributeModifierDraft> modifiers
    ) {
        super(Component.m_237115_("screen.talent_editor.configured_item.attributes.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.modifiers = new ArrayList<>(modifiers);
        // Starts on the first entry so that m_7856_ has something to load into the form.
        this.selected = modifiers.isEmpty() ? -1 : 0;
    }

    private int contentWidth() {
        // Keeps the content at most 900 wide, with 16 spare on each side; for example, an f_96543_
        // of 500 gives 468.
        return Math.min(900, this.f_96543_ - 32);
    }

    private int leftX() {
        return (this.f_96543_ - contentWidth()) / 2;
    }

    private int listWidth() {
        // Gives the list 38 percent of the content but never less than 180; with 468 that is 177,
        // so 180 is used, leaving a formWidth of 468 - 180 - 14 = 274.
        return Math.max(180, contentWidth() * 38 / 100);
    }

    private int formX() {
        return leftX() + listWidth() + 14;
    }

    private int formWidth() {
        return contentWidth() - listWidth() - 14;
    }

    private int listBottom() {
        return this.f_96544_ - 68;
    }

    private int visibleRows() {
        // Counts the full rows between the list top at y 52 and listBottom; for example, an
        // f_96544_ of 300 gives listBottom 232 and (232 - 52) / 27 = 6 rows. Very short screens
        // still get 1 row.
        return Math.max(1, (listBottom() - 52) / ROW_HEIGHT);
    }

    @Override
    protected void m_7856_() {
        int x = formX();
        int w = formWidth();
        attributeField = field(x + 8, 53, w - 116, 256);
        chooseButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.attributes.choose"),
                b -> chooseAttribute()).m_252987_(x + w - 100, 53, 92, 20).m_253136_());
        // Amount and operation split w - 24 between them, and the operation button takes the
        // remainder so that odd widths still fill the row.
        amountField = field(x + 8, 91, Math.max(70, (w - 24) / 2), 32);
        operationButton = m_142416_(EditorWidgets.button(Component.m_237119_(), b -> chooseOperation())
                .m_252987_(x + 16 + (w - 24) / 2, 91, w - 24 - (w - 24) / 2, 20).m_253136_());
        slotsButton = m_142416_(EditorWidgets.button(Component.m_237119_(), b -> chooseSlots())
                .m_252987_(x + 8, 129, w - 16, 20).m_253136_());
        keyField = field(x + 8, 167, w - 16, 160);

        int lx = leftX();
        int lw = listWidth();
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.attributes.add"),
                b -> addModifier()).m_252987_(lx + 8, this.f_96544_ - 57, (lw - 22) / 2, 20).m_253136_());
        deleteButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.attributes.delete"),
                b -> deleteModifier()).m_252987_(lx + 14 + (lw - 22) / 2, this.f_96544_ - 57, (lw - 22) / 2, 20).m_253136_());
        // The apply and cancel buttons share the content width with a 6 gap, and cancel takes the
        // remainder.
        int half = (contentWidth() - 6) / 2;
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.configured_item.attributes.apply"), b -> apply())
                .m_252987_(lx, this.f_96544_ - 28, half, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), b -> returnParent())
                .m_252987_(lx + half + 6, this.f_96544_ - 28, contentWidth() - half - 6, 20).m_253136_());
        // Runs last because it writes into every field and button created above.
        loadSelected();
    }

    /**
     * Builds a 20-high box with the given length cap and clears status on every text change, so an
     * old error disappears once the user edits.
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
        // Draws the panels before super so the widgets sit on top of them, and draws the option
        // popup last so it covers everything.
        this.m_280273_(graphics);
        EditorTheme.panel(graphics, leftX(), 28, listWidth(), this.f_96544_ - 62);
        EditorTheme.panel(graphics, formX(), 28, formWidth(), Math.min(this.f_96544_ - 62, 225));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280614_(f_96547_, Component.m_237110_(
                "screen.talent_editor.configured_item.attributes.list", modifiers.size()),
                leftX() + 8, 38, -1642761, false);
        drawList(graphics, mouseX, mouseY);
        label(graphics, "attribute", formX() + 8, 42);
        label(graphics, "amount", formX() + 8, 80);
        label(graphics, "operation", formX() + 16 + (formWidth() - 24) / 2, 80);
        label(graphics, "slot", formX() + 8, 118);
        label(graphics, "key", formX() + 8, 156);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_(
                "screen.talent_editor.configured_item.attributes.help").getString(), formWidth() - 16),
                formX() + 8, 197, -6639676, false);
        if (!status.isBlank()) graphics.m_280056_(f_96547_,
                f_96547_.m_92834_(status, formWidth() - 16), formX() + 8, 217, -34953, false);
        options.render(graphics, f_96547_, this.f_96543_, this.f_96544_);
    }

    private void drawList(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftX() + 7;
        int w = listWidth() - 14;
        // Clamps scroll again every frame because a delete or a resize can shrink the list below
        // the current offset; for example, 10 entries with 6 visible rows allow offsets 0 to 4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, modifiers.size() - visibleRows())));
        graphics.m_280588_(x, 52, x + w, listBottom());
        for (int i = scroll; i < Math.min(modifiers.size(), scroll + visibleRows()); i++) {
            int y = 52 + (i - scroll) * ROW_HEIGHT;
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW_HEIGHT;
            // The selected colour takes precedence over the hover colour.
            graphics.m_280509_(x, y, x + w, y + ROW_HEIGHT - 2, i == selected
                    ? -14134148 : hover ? -14337713 : -15259848);
            ConfiguredItemDraft.AttributeModifierDraft modifier = modifiers.get(i);
            String name = (i + 1) + ". " + modifier.attribute();
            // Builds the second line from the formatted amount, the translated operation and the
            // translated slot names joined by commas; an empty slot list gives an empty tail.
            String detail = formatDecimal(modifier.amount()) + "  ·  "
                    + Component.m_237115_("screen.talent_editor.configured_item.attributes.operation."
                    + modifier.operation()).getString() + "  ·  "
                    + modifier.slots().stream().map(slot -> Component.m_237115_(
                    "screen.talent_editor.configured_item.attributes.slot." + slot).getString())
                    .reduce((a, b) -> a + ", " + b).orElse("");
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(name, w - 12), x + 6, y + 3, -1642761, false);
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(detail, w - 12), x + 6, y + 15,
                    -6639676, false);
        }
        graphics.m_280618_();
    }

    private void label(GuiGraphics graphics, String suffix, int x, int y) {
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "screen.talent_editor.configured_item.attributes." + suffix), x, y, -6639676, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The open popup gets clicks first, so list rows underneath it don't react.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        int x = leftX() + 7;
        if (button == 0 && mouseX >= x && mouseX < x + listWidth() - 14 && mouseY >= 52 && mouseY < listBottom()) {
            // Works out the row from the y offset; for example, mouseY 110 with scroll 2 gives 2 +
            // 58 / 27 = 4. The visibleRows bound rejects the partial strip below the last full
            // row. saveSelected must succeed before the switch, so an invalid form keeps the
            // current row and its error.
            int index = scroll + (int) ((mouseY - 52) / ROW_HEIGHT);
            if (index < modifiers.size() && index < scroll + visibleRows() && index != selected && saveSelected()) {
                selected = index;
                loadSelected();
            }
            // Clicks inside the list area are consumed even when no row changes.
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) return true;
        if (mouseX >= leftX() && mouseX < leftX() + listWidth()) {
            // Each wheel step moves three rows, with a positive delta moving toward the top, using
            // the same clamp as drawList.
            scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta) * 3,
                    Math.max(0, modifiers.size() - visibleRows())));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, typed characters are swallowed so they don't reach the fields
        // behind it.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void chooseOperation() {
        if (selected < 0) return;
        // The callback only updates operationIndex and the button label; the draft gets the new
        // value at the next saveSelected.
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                OPERATIONS.stream().map(value -> Component.m_237115_(
                        "screen.talent_editor.configured_item.attributes.operation." + value)).toList(),
                operationIndex, index -> { operationIndex = index; updateButtons(); }, f_96544_);
    }

    private void chooseSlots() {
        // Saves first so the form's values are in the draft before another screen is shown; an
        // invalid form blocks the switch.
        if (f_96541_ == null || selected < 0 || !saveSelected()) return;
        f_96541_.m_91152_(new ConfiguredItemAttributeSlotsScreen(this, selectedSlots,
                this::replaceSlots));
    }

    /**
     * The slots screen calls this back; the method saves right away so the chosen slots reach the
     * draft together with the rest of the form.
     */
    private void replaceSlots(List<String> slots) {
        selectedSlots.clear();
        selectedSlots.addAll(slots);
        saveSelected();
        updateButtons();
    }

    private void chooseAttribute() {
        if (f_96541_ == null || selected < 0 || !saveSelected()) return;
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                ResourceReferencePickerScreen.Source.ATTRIBUTE, bootstrap, this::replaceAttribute));
    }

    /**
     * Writes the picked attribute straight into the draft and keeps the other values as last
     * saved; attributeField itself is not touched here.
     */
    private void replaceAttribute(ResourceLocation attribute) {
        if (selected < 0) return;
        ConfiguredItemDraft.AttributeModifierDraft current = modifiers.get(selected);
        modifiers.set(selected, current.withValues(attribute, current.amount(),
                current.operation(), current.slots(), current.modifierKey()));
    }

    private void addModifier() {
        // Saves the current entry first, so a failure leaves the list unchanged and keeps its
        // error.
        if (!saveSelected()) return;
        if (modifiers.size() >= MAX_MODIFIERS) {
            invalid("screen.talent_editor.configured_item.attributes.limit");
            return;
        }
        modifiers.add(ConfiguredItemDraft.AttributeModifierDraft.create(uniqueKey()));
        selected = modifiers.size() - 1;
        // Scrolls so that the new last row is visible; for example, selected 9 with 6 visible rows
        // gives scroll 4.
        scroll = Math.max(0, selected - visibleRows() + 1);
        loadSelected();
    }

    /**
     * Starts at size + 1 and counts up past taken keys; for example, two entries keyed modifier_1
     * and modifier_3 make it try modifier_3 and then return modifier_4.
     */
    private String uniqueKey() {
        HashSet<String> keys = new HashSet<>();
        modifiers.forEach(modifier -> keys.add(modifier.modifierKey()));
        int suffix = modifiers.size() + 1;
        while (keys.contains("modifier_" + suffix)) suffix++;
        return "modifier_" + suffix;
    }

    private void deleteModifier() {
        if (selected < 0) return;
        modifiers.remove(selected);
        // Keeps the same position, or moves to the new last entry when the deleted entry was the
        // last one.
        selected = modifiers.isEmpty() ? -1 : Math.min(selected, modifiers.size() - 1);
        loadSelected();
    }

    // Writes the form back into the selected modifier; returns false and shows a status when a field is invalid.
    private boolean saveSelected() {
        if (selected < 0) return true;
        String rawAttribute = attributeField.m_94155_().strip();
        ResourceLocation attribute = ResourceLocation.m_135820_(rawAttribute);
        // Requires an explicit namespace, so a path that parses but has no colon is still
        // rejected.
        if (attribute == null || !rawAttribute.contains(":")) {
            return invalid("screen.talent_editor.configured_item.attributes.invalid_attribute");
        }
        double amount;
        try {
            amount = Double.parseDouble(amountField.m_94155_().strip());
        } catch (NumberFormatException ignored) {
            return invalid("screen.talent_editor.configured_item.attributes.invalid_amount");
        }
        // Rejects NaN, infinities and magnitudes above 1e12.
        if (!Double.isFinite(amount) || amount < -1.0e12 || amount > 1.0e12) {
            return invalid("screen.talent_editor.configured_item.attributes.invalid_amount");
        }
        if (selectedSlots.isEmpty()) return invalid("screen.talent_editor.configured_item.attributes.invalid_slots");
        String key = keyField.m_94155_().strip();
        // Allows 1 to 160 lowercase letters, digits, underscores, dots and hyphens, matching the
        // field's length cap of 160.
        if (!key.matches("[a-z0-9_.-]{1,160}")) {
            return invalid("screen.talent_editor.configured_item.attributes.invalid_key");
        }
        // Keys must be unique across the list; the entry being saved is skipped.
        for (int i = 0; i < modifiers.size(); i++) {
            if (i != selected && modifiers.get(i).modifierKey().equals(key)) {
                return invalid("screen.talent_editor.configured_item.attributes.duplicate_key");
            }
        }
        // Copies the slots so later changes to selectedSlots don't reach the draft.
        modifiers.set(selected, modifiers.get(selected).withValues(attribute, amount,
                OPERATIONS.get(operationIndex), List.copyOf(selectedSlots), key));
        return true;
    }

    /**
     * Shows the translated message and returns false, so callers can return the result directly.
     */
    private boolean invalid(String key) {
        status = Component.m_237115_(key).getString();
        return false;
    }

    private void loadSelected() {
        boolean active = selected >= 0;
        attributeField.m_94186_(active);
        amountField.m_94186_(active);
        keyField.m_94186_(active);
        operationButton.f_93623_ = active;
        slotsButton.f_93623_ = active;
        chooseButton.f_93623_ = active;
        deleteButton.f_93623_ = active;
        // Clears the slots in both branches, so an empty list leaves no stale slots behind.
        selectedSlots.clear();
        if (!active) {
            attributeField.m_94144_("");
            amountField.m_94144_("");
            keyField.m_94144_("");
            operationIndex = 0;
        } else {
            ConfiguredItemDraft.AttributeModifierDraft modifier = modifiers.get(selected);
            attributeField.m_94144_(modifier.attribute());
            amountField.m_94144_(formatDecimal(modifier.amount()));
            keyField.m_94144_(modifier.modifierKey());
            // Falls back to index 0 for an operation string not found in OPERATIONS.
            operationIndex = Math.max(0, OPERATIONS.indexOf(modifier.operation()));
            selectedSlots.addAll(modifier.slots());
        }
        updateButtons();
        // Cleared last because setting the field text above fires each field's responder.
        status = "";
    }

    private void updateButtons() {
        operationButton.m_93666_(Component.m_237115_(
                "screen.talent_editor.configured_item.attributes.operation." + OPERATIONS.get(operationIndex)));
        // Shows the slot names joined by slashes, or 0 when no slot is chosen.
        slotsButton.m_93666_(Component.m_237110_(
                "screen.talent_editor.configured_item.attributes.slots_button",
                selectedSlots.stream().map(slot -> Component.m_237115_(
                        "screen.talent_editor.configured_item.attributes.slot." + slot).getString())
                        .reduce((a, b) -> a + " / " + b).orElse("0")));
    }

    private void apply() {
        if (!saveSelected()) return;
        // Gives the parent an immutable copy, so later changes to this list don't reach it.
        parent.updateAttributeModifiers(List.copyOf(modifiers));
        returnParent();
    }

    private static String formatDecimal(double value) {
        // BigDecimal.valueOf throws for NaN and infinities, so those values go through
        // Double.toString. The rest lose trailing zeros and exponents, so 2.50 becomes 2.5 and
        // 1.0E7 becomes 10000000.
        if (!Double.isFinite(value)) return Double.toString(value);
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private void returnParent() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // EditorScreen keeps the typed text; the picked operation is kept here.
        int keptOperation = operationIndex;
        // Saves operationIndex across the super call and restores it, so an operation that was
        // picked but not yet saved survives.
        super.m_6574_(minecraft, width, height);
        operationIndex = keptOperation;
        updateButtons();
    }

    @Override
    public void m_7379_() {
        returnParent();
    }
}

/*
 * Lets the user edit a counter's metadata (category ids, one display category and a visibility
 * choice) and hands the result back to the CounterEditScreen that opened it. The constructor
 * copies the parent's current MetadataSettings into string fields. Field responders and picker
 * callbacks keep those fields current, so the values survive when the widgets are built again. An
 * EditorOptionPopup draws over the screen for the visibility choice and gets first claim on mouse,
 * scroll, key and character input. Done parses and checks both fields, and only on success passes
 * new settings to the parent before switching back; cancel switches back without touching the
 * parent.
 */
package com.belmeza.talenteditor.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class CounterMetadataScreen extends EditorScreen {
    /**
     * The order matters: it is the popup's option order, and indexOf and get map between a
     * visibility value and the popup index in both directions.
     */
    private static final List<String> VISIBILITIES = List.of("full", "condition_only", "hidden");

    private final CounterEditScreen parent;
    private EditBox categoriesField;
    private EditBox displayCategoryField;
    private Button visibilityButton;
    /**
     * Text copies of the fields, kept so that m_7856_ can seed freshly created edit boxes with
     * what the user had typed.
     */
    private String categoriesValue;
    private String displayCategoryValue;
    private String visibility;
    /**
     * Validation message shown above the bottom buttons; blank means nothing is drawn, and editing
     * either field clears it.
     */
    private String status = "";
    private final EditorOptionPopup options = new EditorOptionPopup();

    public CounterMetadataScreen(CounterEditScreen parent) {
        super(Component.m_237115_("screen.talent_editor.counter.metadata.title"));
        this.parent = parent;
        CounterDraft.MetadataSettings settings = parent.metadataSettings();
        this.categoriesValue = CounterEditScreen.joinIds(settings.categories());
        // A missing display category becomes the empty string, which save turns back into null.
        this.displayCategoryValue = settings.displayCategory() == null ? "" : settings.displayCategory().toString();
        // Any value outside VISIBILITIES falls back to "full", so indexOf and the translation key
        // in visibilityLabel always see a listed value.
        this.visibility = VISIBILITIES.contains(settings.visibility()) ? settings.visibility() : "full";
    }

    @Override
    protected void m_7856_() {
        // Caps the form at 600 pixels and keeps 16 pixels of margin on each side; with a width of
        // 400, formWidth is 368 and x is 16.
        int formWidth = Math.min(600, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        // One sixth of the form, clamped to 62..84; at formWidth 368 that is 61, raised to 62,
        // which leaves a field width of 368 - 62 - 6 = 300.
        int buttonWidth = Math.min(84, Math.max(62, formWidth / 6));
        int fieldWidth = formWidth - buttonWidth - 6;
        this.categoriesField = new EditBox(this.f_96547_, x, 54, fieldWidth, 20, Component.m_237115_("screen.talent_editor.counter.metadata.categories"));
        this.categoriesField.m_94199_(4096);
        this.categoriesField.m_94144_(this.categoriesValue);
        this.categoriesField.m_94151_(value -> { this.categoriesValue = value; this.status = ""; });
        this.m_142416_(this.categoriesField);
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"), button -> this.openCategoryPicker()).m_252987_(x + fieldWidth + 6, 54, buttonWidth, 20).m_253136_());

        this.displayCategoryField = new EditBox(this.f_96547_, x, 96, fieldWidth, 20, Component.m_237115_("screen.talent_editor.counter.metadata.display_category"));
        this.displayCategoryField.m_94199_(256);
        this.displayCategoryField.m_94144_(this.displayCategoryValue);
        this.displayCategoryField.m_94151_(value -> { this.displayCategoryValue = value; this.status = ""; });
        this.m_142416_(this.displayCategoryField);
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"), button -> this.openDisplayCategoryPicker()).m_252987_(x + fieldWidth + 6, 96, buttonWidth, 20).m_253136_());

        // Kept in a field so the popup callback in chooseVisibility can relabel the button after a
        // pick.
        this.visibilityButton = this.m_142416_(EditorWidgets.button(this.visibilityLabel(), button -> this.chooseVisibility()).m_252987_(x, 138, formWidth, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> this.returnParent()).m_252987_(x, this.f_96544_ - 28, 80, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> this.save()).m_252987_(x + 86, this.f_96544_ - 28, formWidth - 86, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Recomputes the same layout as m_7856_ so that the drawn labels line up with the widgets.
        int formWidth = Math.min(600, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.counter.metadata.categories"), x, 43, 0xFF9AAFC4, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.counter.metadata.display_category"), x, 85, 0xFF9AAFC4, false);
        // Recomputed every frame from the live text, so the diagnostic line follows typing without
        // waiting for save.
        ReferenceDiagnostics.Summary categorySummary = ReferenceDiagnostics.summarize(this.parent.bootstrap(), ResourceReferencePickerScreen.Source.COUNTER_CATEGORY, this.categoriesValue, false);
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(ReferenceDiagnostics.label(categorySummary).getString(), formWidth), x, 167, ReferenceDiagnostics.color(categorySummary), false);
        graphics.m_280554_(this.f_96547_, Component.m_237115_("screen.talent_editor.counter.metadata.help"), x, 185, formWidth, 0x808080);
        if (!this.status.isBlank()) graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, formWidth), x, this.f_96544_ - 45, 0xFFF09B9B, false);
        // Drawn last so the popup appears above the form and its labels.
        this.options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // When the popup consumes the click, the widgets underneath never see it.
        if (this.options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.options.mouseScrolled(delta, this.f_96544_)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.options.keyPressed(keyCode, this.f_96544_)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, typed characters are swallowed so they cannot reach the edit
        // boxes behind it.
        return this.options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void chooseVisibility() {
        // Math.max guards the -1 from indexOf, although the constructor already keeps visibility
        // within the list.
        this.options.open(Component.m_237115_("screen.talent_editor.option.choose"), VISIBILITIES.stream().map(value -> Component.m_237115_("screen.talent_editor.counter.visibility." + value)).toList(), Math.max(0, VISIBILITIES.indexOf(this.visibility)), index -> { this.visibility = VISIBILITIES.get(index); this.visibilityButton.m_93666_(this.visibilityLabel()); }, this.f_96544_);
    }

    private Component visibilityLabel() {
        return Component.m_237110_("screen.talent_editor.counter.metadata.visibility", Component.m_237115_("screen.talent_editor.counter.visibility." + this.visibility));
    }

    private void openCategoryPicker() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, ResourceReferencePickerScreen.Source.COUNTER_CATEGORY, this.parent.bootstrap(), this::chooseCategory));
    }

    private void chooseCategory(ResourceLocation id) {
        // Merges the picked id into the existing text instead of replacing it, then pushes the
        // result into the field.
        this.categoriesValue = TalentMetadataScreen.appendUniqueId(this.categoriesValue, id);
        this.categoriesField.m_94144_(this.categoriesValue);
    }

    private void openDisplayCategoryPicker() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, ResourceReferencePickerScreen.Source.CATEGORY, this.parent.bootstrap(), this::chooseDisplayCategory));
    }

    private void chooseDisplayCategory(ResourceLocation id) {
        // Unlike categories, only one display category is held, so a pick replaces the text.
        this.displayCategoryValue = id.toString();
        this.displayCategoryField.m_94144_(this.displayCategoryValue);
    }

    private void save() {
        // Reads the field rather than categoriesValue; a null result means the text could not be
        // parsed, and the screen stays open showing the message.
        List<ResourceLocation> categories = CounterEditScreen.parseIds(this.categoriesField.m_94155_());
        if (categories == null) {
            this.status = Component.m_237115_("screen.talent_editor.counter.metadata.invalid_categories").getString();
            return;
        }
        // Blank text means no display category; otherwise the stripped text is parsed, and a null
        // result marks it as invalid.
        ResourceLocation displayCategory = this.displayCategoryField.m_94155_().isBlank() ? null : ResourceLocation.m_135820_(this.displayCategoryField.m_94155_().strip());
        if (!this.displayCategoryField.m_94155_().isBlank() && displayCategory == null) {
            this.status = Component.m_237115_("screen.talent_editor.counter.metadata.invalid_display_category").getString();
            return;
        }
        // Visibility needs no checking here because it is only ever set from VISIBILITIES.
        this.parent.updateMetadataSettings(new CounterDraft.MetadataSettings(categories, this.visibility, displayCategory));
        this.returnParent();
    }

    private void returnParent() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    /**
     * Goes back to the parent the same way cancel does, so unsaved edits are dropped.
     */
    @Override
    public void m_7379_() {
        this.returnParent();
    }
}

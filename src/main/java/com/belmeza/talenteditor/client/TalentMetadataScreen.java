/*
 * Lets the user edit a talent's metadata (enabled flag, rarity, generated-effects flag,
 * categories, icon and capacity cost) as a form seeded from the parent TalentEditScreen's draft.
 * Edits live in this screen's own fields and string mirrors until apply validates the text fields
 * in order (categories, icon, capacity). It then hands the parsed values to parent.updateMetadata,
 * or on any failure stores a message in status and leaves the parent untouched. Picker buttons
 * switch to a ResourceReferencePickerScreen whose callback writes into the string mirrors, and the
 * widgets are built from those mirrors, so picked values appear once the form is laid out again.
 * Back, and the close override near the end, switch to returnScreen without saving.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentMetadataScreen extends EditorScreen {
    private final TalentEditScreen parent;
    private final Screen returnScreen;
    private final TalentDraft.MetadataDraft original;
    private final List<EditorBootstrap.RaritySummary> rarities;

    /**
     * These start from the original draft and change only through the toggle buttons and the
     * rarity picker; apply sends whatever values they hold at that moment.
     */
    private boolean enabled;
    private boolean showGeneratedEffects;
    private int rarityIndex;
    /**
     * Keeps the chosen rarity id even when it is absent from rarities, so an unlisted rarity
     * survives an apply unchanged instead of being lost.
     */
    private ResourceLocation fallbackRarity;
    private EditBox categoriesField;
    private EditBox iconField;
    private EditBox capacityField;
    private Button enabledButton;
    private Button rarityButton;
    private Button generatedEffectsButton;
    /**
     * Text mirrors of the three fields: each widget is seeded from its mirror when built, and
     * picker callbacks write here rather than into the widgets.
     */
    private String categoriesValue;
    private String iconValue;
    private String capacityValue;
    /**
     * Last validation error; when it is blank nothing is drawn, and any field edit, rarity pick or
     * icon pick clears it.
     */
    private String status = "";

    public TalentMetadataScreen(TalentEditScreen parent) {
        this(parent, parent);
    }

    /**
     * Opens the form for the parent's metadata; closing it switches to the given return screen.
     */
    TalentMetadataScreen(TalentEditScreen parent, Screen returnScreen) {
        super(Component.m_237115_("screen.talent_editor.metadata.title"));
        this.parent = parent;
        this.returnScreen = returnScreen;
        this.original = parent.metadata();
        this.rarities = parent.rarities();
        this.enabled = original.enabled();
        this.showGeneratedEffects = original.showGeneratedEffects();
        this.fallbackRarity = original.rarity();
        // findRarity returns -1 when the draft's rarity isn't listed, which makes rarityLabel and
        // currentRarity fall back to fallbackRarity.
        this.rarityIndex = findRarity(original.rarity());
        this.categoriesValue = joinIds(original.categories());
        this.iconValue = original.icon().map(ResourceLocation::toString).orElse("");
        this.capacityValue = Integer.toString(original.capacityCost());
    }

    /**
     * Lays out a centred form at most 650 wide with a 16-pixel margin each side; for a 400-wide
     * screen formWidth is 368, x is 16 and the first two toggles are (368 - 12) / 3 = 118 wide,
     * while the third takes the remainder, 368 - 2 * 124 = 120, so the row fills the form exactly.
     */
    @Override
    protected void m_7856_() {
        int formWidth = Math.min(650, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int gap = 6;
        int toggleWidth = (formWidth - gap * 2) / 3;

        this.enabledButton = this.m_142416_(EditorWidgets.button(enabledLabel(), button -> {
            this.enabled = !this.enabled;
            button.m_93666_(enabledLabel());
        }).m_252987_(x, 34, toggleWidth, 20).m_253136_());

        this.rarityButton = this.m_142416_(EditorWidgets.button(rarityLabel(), button -> {
            openRarityPicker();
        }).m_252987_(x + toggleWidth + gap, 34, toggleWidth, 20).m_253136_());
        // The flag set here is false when rarities is empty, matching the guard in
        // openRarityPicker.
        this.rarityButton.f_93623_ = !this.rarities.isEmpty();

        this.generatedEffectsButton = this.m_142416_(EditorWidgets.button(generatedEffectsLabel(), button -> {
            this.showGeneratedEffects = !this.showGeneratedEffects;
            button.m_93666_(generatedEffectsLabel());
        }).m_252987_(x + (toggleWidth + gap) * 2, 34, formWidth - (toggleWidth + gap) * 2, 20).m_253136_());

        // formWidth / 6 is clamped into 62..84; with formWidth 368 that gives 61, raised to 62,
        // and the categories field takes 368 - 62 - 6 = 300.
        int chooseWidth = Math.min(84, Math.max(62, formWidth / 6));
        this.categoriesField = field(x, 70, formWidth - chooseWidth - gap, this.categoriesValue, 4096, value -> this.categoriesValue = value);
        this.categoriesField.m_257771_(Component.m_237115_("screen.talent_editor.metadata.categories_hint"));
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"), button -> openCategoryPicker())
                .m_252987_(x + formWidth - chooseWidth, 70, chooseWidth, 20).m_253136_());
        // The icon row splits into an icon area and a capacity field at the right; the render
        // method repeats the capacityWidth formula so the capacity label lines up over this field.
        int capacityWidth = Math.min(130, Math.max(80, formWidth / 4));
        int iconAreaWidth = formWidth - capacityWidth - gap;
        int iconChooseWidth = Math.min(72, Math.max(52, iconAreaWidth / 4));
        this.iconField = field(x, 105, iconAreaWidth - iconChooseWidth - gap, this.iconValue, 512, value -> this.iconValue = value);
        this.iconField.m_257771_(Component.m_237115_("screen.talent_editor.metadata.icon_hint"));
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"), button -> openIconPicker())
                .m_252987_(x + iconAreaWidth - iconChooseWidth, 105, iconChooseWidth, 20).m_253136_());
        this.capacityField = field(x + formWidth - capacityWidth, 105, capacityWidth, this.capacityValue, 6, value -> this.capacityValue = value);

        // Back and apply share one centred row, each half the form minus the gap clamped to
        // 90..160; at formWidth 368 each is 160, and the pair, 326 wide, is offset by 21.
        int buttonWidth = Math.max(90, Math.min(160, (formWidth - gap) / 2));
        int total = buttonWidth * 2 + gap;
        int buttonX = x + (formWidth - total) / 2;
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> returnToParent())
                .m_252987_(buttonX, this.f_96544_ - 28, buttonWidth, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.metadata.apply"), EditorTheme.Tone.PRIMARY, button -> apply())
                .m_252987_(buttonX + buttonWidth + gap, this.f_96544_ - 28, buttonWidth, 20).m_253136_());
    }

    /**
     * Builds and registers a 20-high text field with a length limit; its responder updates the
     * caller's mirror and clears status, so an error message vanishes as soon as the user edits
     * any field.
     */
    private EditBox field(int x, int y, int width, String value, int maxLength, Consumer<String> responder) {
        EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maxLength);
        field.m_94144_(value);
        field.m_94151_(next -> {
            responder.accept(next);
            this.status = "";
        });
        this.m_142416_(field);
        return field;
    }

    /**
     * Draws the panel before the widgets so they appear on top, then the title, labels, help line,
     * icon check and status; formWidth and x repeat the layout formula so the drawing lines up
     * with the widgets.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int formWidth = Math.min(650, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        EditorTheme.panel(graphics, x - 8, 27, formWidth + 16, 169);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int capacityWidth = Math.min(130, Math.max(80, formWidth / 4));
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        label(graphics, "screen.talent_editor.metadata.categories", x, 59);
        label(graphics, "screen.talent_editor.metadata.icon", x, 94);
        label(graphics, "screen.talent_editor.metadata.capacity", x + formWidth - capacityWidth, 94);
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(Component.m_237115_("screen.talent_editor.metadata.help").getString(), formWidth), x, 131, -6639676, false);
        renderIconDiagnostic(graphics, x, 143, formWidth);
        if (!this.status.isBlank()) graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, formWidth), x, this.f_96544_ - 47, -1008741, false);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) { graphics.m_280614_(this.f_96547_, Component.m_237115_(key), x, y, -6639676, false); }

    private void renderIconDiagnostic(GuiGraphics graphics, int x, int y, int formWidth) {
        // The texture check is only shown when the screen is tall enough.
        if (this.f_96541_ == null || this.f_96544_ < 220) return;
        // Checks the typed icon text against the client's resources on every frame; the lambda
        // reports whether a resource with the parsed id exists.
        ClientResourceDiagnostics.Result result = ClientResourceDiagnostics.inspect(iconValue, id -> this.f_96541_.m_91098_().m_213713_(id).isPresent());
        // Empty icon text draws nothing; available and missing results show the id, while an
        // unparsable value has no id to show.
        if (result.state() == ClientResourceDiagnostics.State.EMPTY) return;
        Component message;
        int color;
        if (result.state() == ClientResourceDiagnostics.State.AVAILABLE) {
            message = Component.m_237110_("screen.talent_editor.resource.texture_available", result.id()); color = -8921720;
        } else if (result.state() == ClientResourceDiagnostics.State.MISSING) {
            message = Component.m_237110_("screen.talent_editor.resource.texture_missing", result.id()); color = -21931;
        } else {
            message = Component.m_237115_("screen.talent_editor.resource.texture_invalid"); color = -34953;
        }
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(message.getString(), formWidth), x, y, color, false);
    }

    private Component enabledLabel() {
        return Component.m_237115_(this.enabled
                ? "screen.talent_editor.metadata.enabled_yes"
                : "screen.talent_editor.metadata.enabled_no");
    }

    private Component generatedEffectsLabel() {
        return Component.m_237115_(this.showGeneratedEffects
                ? "screen.talent_editor.metadata.generated_yes"
                : "screen.talent_editor.metadata.generated_no");
    }

    private Component rarityLabel() {
        // An index of -1 (rarity not listed) or any index outside the list shows the raw fallback
        // id instead of a display name.
        if (this.rarityIndex < 0 || this.rarityIndex >= this.rarities.size()) {
            return Component.m_237110_("screen.talent_editor.metadata.rarity_value", this.fallbackRarity.toString());
        }
        EditorBootstrap.RaritySummary rarity = this.rarities.get(this.rarityIndex);
        return Component.m_237110_("screen.talent_editor.metadata.rarity_value", rarity.name());
    }

    /**
     * Validates in a fixed order and stops at the first failure with a message in status, so the
     * parent only receives a fully parsed set of values; an empty icon field means no icon rather
     * than an error.
     */
    private void apply() {
        List<ResourceLocation> categories = parseIds(this.categoriesField.m_94155_(), "screen.talent_editor.metadata.invalid_category");
        if (categories == null) return;
        Optional<ResourceLocation> icon = Optional.empty();
        String rawIcon = this.iconField.m_94155_().strip();
        if (!rawIcon.isBlank()) {
            ResourceLocation parsedIcon = ResourceLocation.m_135820_(rawIcon);
            if (parsedIcon == null) {
                this.status = Component.m_237110_("screen.talent_editor.metadata.invalid_icon", rawIcon).getString();
                return;
            }
            icon = Optional.of(parsedIcon);
        }
        int capacity;
        // Values outside 0..10000 are routed into the same catch as unparsable text, so "-1",
        // "10001" and "abc" all give the invalid-capacity message.
        try { capacity = Integer.parseInt(this.capacityField.m_94155_().strip()); if (capacity < 0 || capacity > 10000) throw new NumberFormatException(); }
        catch (NumberFormatException ignored) {
            this.status = Component.m_237115_("screen.talent_editor.metadata.invalid_capacity").getString();
            return;
        }
        // Rarity comes from currentRarity, so a listed rarity is sent by its summary id and an
        // unlisted one by fallbackRarity.
        this.parent.updateMetadata(this.enabled, currentRarity(), this.showGeneratedEffects, categories, icon, capacity);
        returnToParent();
    }

    private void openCategoryPicker() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, ResourceReferencePickerScreen.Source.CATEGORY, this.parent.bootstrap(), this::chooseCategory));
    }

    private void openRarityPicker() {
        if (this.f_96541_ != null && !this.rarities.isEmpty()) this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, ResourceReferencePickerScreen.Source.RARITY, this.parent.bootstrap(), this::chooseRarity));
    }

    private void openIconPicker() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, ResourceReferencePickerScreen.Source.TEXTURE, this.parent.bootstrap(), this::chooseIcon));
    }

    /**
     * Sets both fields so that currentRarity returns the picked id whether or not it is in
     * rarities.
     */
    private void chooseRarity(ResourceLocation id) {
        this.fallbackRarity = id;
        this.rarityIndex = findRarity(id);
        this.status = "";
    }

    /**
     * Only the mirror changes, and an id already present is skipped; status is left as it is.
     */
    private void chooseCategory(ResourceLocation id) {
        this.categoriesValue = appendUniqueId(this.categoriesValue, id);
    }

    private void chooseIcon(ResourceLocation id) {
        this.iconValue = id.toString();
        this.status = "";
    }

    /**
     * Splits on commas and parses each stripped item. A blank value yields an empty list, while an
     * unparsable item or a repeated id sets status naming that item and returns null, which apply
     * treats as failure; for "a:x, a:x" the second item fails the seen check.
     */
    private List<ResourceLocation> parseIds(String value, String errorKey) {
        if (value.isBlank()) return List.of();
        ArrayList<ResourceLocation> result = new ArrayList<>();
        HashSet<ResourceLocation> seen = new HashSet<>();
        for (String raw : value.split(",")) {
            String item = raw.strip();
            ResourceLocation id = ResourceLocation.m_135820_(item);
            if (id == null || !seen.add(id)) {
                this.status = Component.m_237110_(errorKey, item).getString();
                return null;
            }
            result.add(id);
        }
        return List.copyOf(result);
    }

    /**
     * Linear search by id; returns -1 when the id is absent or rarities is empty.
     */
    private int findRarity(ResourceLocation rarity) {
        for (int index = 0; index < this.rarities.size(); index++) if (this.rarities.get(index).id().equals(rarity)) return index;
        return -1;
    }

    private ResourceLocation currentRarity() {
        return this.rarityIndex >= 0 && this.rarityIndex < this.rarities.size()
                ? this.rarities.get(this.rarityIndex).id()
                : this.fallbackRarity;
    }

    /**
     * Switches to returnScreen without applying; the m_7379_ override below ends here too.
     */
    private void returnToParent() { if (this.f_96541_ != null) this.f_96541_.m_91152_(this.returnScreen); }
    @Override public void m_7379_() { returnToParent(); }
    /**
     * Joins ids with ", ", and an empty list gives "" so the categories field starts blank;
     * parseIds and appendUniqueId both read this comma format back.
     */
    private static String joinIds(List<ResourceLocation> ids) { return ids.stream().map(ResourceLocation::toString).reduce((left, right) -> left + ", " + right).orElse(""); }

    /**
     * Appends the ID to the comma-separated list only when it is not already present.
     */
    static String appendUniqueId(String value, ResourceLocation id) {
        // Compares each stripped entry with the id's string form; for value "a:x, b:y" and id a:x
        // the value comes back unchanged, while id c:z gives "a:x, b:y, c:z".
        for (String raw : value.split(",")) {
            if (raw.strip().equals(id.toString())) return value;
        }
        // A blank value becomes just the id; otherwise surrounding whitespace is stripped before
        // appending, so "a:x " plus b:y gives "a:x, b:y".
        return value.isBlank() ? id.toString() : value.strip() + ", " + id;
    }
}

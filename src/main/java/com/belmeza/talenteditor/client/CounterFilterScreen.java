/*
 * Edits a counter's five filter lists (entity types, entity tags, items, item tags, damage tags)
 * as comma-joined id text and hands the parsed lists back to the parent counter editor. The
 * constructor copies the parent's filters into five string values, and each text field writes
 * every edit back into its value. The Choose buttons open a picker whose selection is appended to
 * that value, so the value, not the widget, is what survives the picker round trip. Rendering sums
 * reference diagnostics for all five values, and saving parses the fields, reporting invalid input
 * instead of updating the parent.
 */
package com.belmeza.talenteditor.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Edits the five structured counter filters with explicit resource pickers.
 */
public final class CounterFilterScreen extends EditorScreen {
    /**
     * The parent supplies the starting filters and the bootstrap used for pickers and diagnostics,
     * and it receives the result on save.
     */
    private final CounterEditScreen parent;
    private EditBox entityTypes;
    private EditBox entityTags;
    private EditBox items;
    private EditBox itemTags;
    private EditBox damageTags;
    /**
     * These strings hold each field's text across widget rebuilds, because the fields are
     * recreated from them every time the layout runs.
     */
    private String entityTypesValue;
    private String entityTagsValue;
    private String itemsValue;
    private String itemTagsValue;
    private String damageTagsValue;
    /**
     * An empty status means the diagnostics summary is shown; any other text replaces it in red
     * until the next edit.
     */
    private String status = "";

    public CounterFilterScreen(CounterEditScreen parent) {
        super(Component.m_237115_("screen.talent_editor.counter.filters.title"));
        this.parent = parent;
        CounterDraft.Filters filters = parent.filters();
        entityTypesValue = CounterEditScreen.joinIds(filters.entityTypes());
        entityTagsValue = CounterEditScreen.joinIds(filters.entityTags());
        itemsValue = CounterEditScreen.joinIds(filters.items());
        itemTagsValue = CounterEditScreen.joinIds(filters.itemTags());
        damageTagsValue = CounterEditScreen.joinIds(filters.damageTags());
    }

    @Override
    protected void m_7856_() {
        // The form is at most 700 wide and centred; at width 480 it is 448 wide at x 16, with
        // Choose buttons max(62, 448/7 = 64) = 64 wide and search fields 448 - 64 - 6 = 378 wide.
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int chooseWidth = Math.min(84, Math.max(62, formWidth / 7));
        int searchableWidth = formWidth - chooseWidth - 6;
        // Rows sit 33 pixels apart from y 36, and each Choose button is placed 6 pixels right of
        // its field and picks from the matching resource source.
        entityTypes = field(x, 36, searchableWidth, entityTypesValue, value -> entityTypesValue = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                        button -> openPicker(ResourceReferencePickerScreen.Source.ENTITY_TYPE, this::chooseEntityType))
                .m_252987_(x + searchableWidth + 6, 36, chooseWidth, 20).m_253136_());

        entityTags = field(x, 69, searchableWidth, entityTagsValue, value -> entityTagsValue = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                        button -> openPicker(ResourceReferencePickerScreen.Source.ENTITY_TYPE_TAG, this::chooseEntityTag))
                .m_252987_(x + searchableWidth + 6, 69, chooseWidth, 20).m_253136_());

        items = field(x, 102, searchableWidth, itemsValue, value -> itemsValue = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                        button -> openPicker(ResourceReferencePickerScreen.Source.ITEM, this::chooseItem))
                .m_252987_(x + searchableWidth + 6, 102, chooseWidth, 20).m_253136_());

        itemTags = field(x, 135, searchableWidth, itemTagsValue, value -> itemTagsValue = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                        button -> openPicker(ResourceReferencePickerScreen.Source.ITEM_TAG, this::chooseItemTag))
                .m_252987_(x + searchableWidth + 6, 135, chooseWidth, 20).m_253136_());

        damageTags = field(x, 168, searchableWidth, damageTagsValue, value -> damageTagsValue = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                        button -> openPicker(ResourceReferencePickerScreen.Source.DAMAGE_TYPE_TAG, this::chooseDamageTag))
                .m_252987_(x + searchableWidth + 6, 168, chooseWidth, 20).m_253136_());

        // Cancel returns without calling updateFilters, so edits made here are dropped.
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> returnParent())
                .m_252987_(x, this.f_96544_ - 28, 80, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> save())
                .m_252987_(x + 86, this.f_96544_ - 28, formWidth - 86, 20).m_253136_());
    }

    /**
     * Builds one text field at the given row, seeds it with the stored value and registers it as a
     * widget.
     */
    private EditBox field(int x, int y, int width, String value, Consumer<String> responder) {
        EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        // The length limit is raised to 4096 so long id lists are not cut off.
        field.m_94199_(4096);
        field.m_94144_(value);
        // Every edit is mirrored into the stored value and clears any save error, so the red
        // message vanishes as soon as the user types.
        field.m_94151_(next -> {
            responder.accept(next);
            status = "";
        });
        m_142416_(field);
        return field;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The same width formula as the layout, so labels and the status line line up with the
        // fields.
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        // Labels sit 11 pixels above their fields (25 over 36, 58 over 69, and so on).
        label(graphics, "screen.talent_editor.counter.entity_types", x, 25);
        label(graphics, "screen.talent_editor.counter.entity_tags", x, 58);
        label(graphics, "screen.talent_editor.counter.items", x, 91);
        label(graphics, "screen.talent_editor.counter.item_tags", x, 124);
        label(graphics, "screen.talent_editor.counter.damage_tags", x, 157);

        // Diagnostics are summed over all five lists, each checked against its own resource
        // source, so one line reports them together.
        ReferenceDiagnostics.Summary references = ReferenceDiagnostics.summarize(parent.bootstrap(),
                        ResourceReferencePickerScreen.Source.ENTITY_TYPE, entityTypesValue, false)
                .plus(ReferenceDiagnostics.summarize(parent.bootstrap(),
                        ResourceReferencePickerScreen.Source.ENTITY_TYPE_TAG, entityTagsValue, false))
                .plus(ReferenceDiagnostics.summarize(parent.bootstrap(),
                        ResourceReferencePickerScreen.Source.ITEM, itemsValue, false))
                .plus(ReferenceDiagnostics.summarize(parent.bootstrap(),
                        ResourceReferencePickerScreen.Source.ITEM_TAG, itemTagsValue, false))
                .plus(ReferenceDiagnostics.summarize(parent.bootstrap(),
                        ResourceReferencePickerScreen.Source.DAMAGE_TYPE_TAG, damageTagsValue, false));
        String message = status.isBlank() ? ReferenceDiagnostics.label(references).getString() : status;
        // The message is trimmed to the form width and drawn below the last row at y 194.
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(message, formWidth), x, 194,
                status.isBlank() ? ReferenceDiagnostics.color(references) : 0xFF7777, false);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_(key), x, y, 0xFF9AAFC4, false);
    }

    /**
     * Reads the widgets' current text, parses each list, and either reports an error or passes all
     * five lists to the parent and returns.
     */
    private void save() {
        List<ResourceLocation> types =
                CounterEditScreen.parseIds(entityTypes.m_94155_());
        List<ResourceLocation> entityTagIds =
                CounterEditScreen.parseIds(entityTags.m_94155_());
        List<ResourceLocation> itemIds =
                CounterEditScreen.parseIds(items.m_94155_());
        List<ResourceLocation> itemTagIds =
                CounterEditScreen.parseIds(itemTags.m_94155_());
        List<ResourceLocation> damageTagIds =
                CounterEditScreen.parseIds(damageTags.m_94155_());
        // A null from parseIds marks unparsable text; if any list fails, nothing is applied and
        // the status shows the invalid message.
        if (types == null || entityTagIds == null || itemIds == null
                || itemTagIds == null || damageTagIds == null) {
            status = Component.m_237115_("screen.talent_editor.counter.filters.invalid").getString();
            return;
        }
        parent.updateFilters(new CounterDraft.Filters(
                types, entityTagIds, itemIds, itemTagIds, damageTagIds));
        returnParent();
    }

    /**
     * Opens the picker with this screen as its return target, passing the callback that will
     * receive the chosen id.
     */
    private void openPicker(ResourceReferencePickerScreen.Source source,
                            Consumer<ResourceLocation> selection) {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, source, parent.bootstrap(), selection));
        }
    }

    /**
     * The chosen id is added to the stored text rather than the field; the field picks it up when
     * the layout rebuilds on return.
     */
    private void chooseEntityType(ResourceLocation id) {
        entityTypesValue = TalentMetadataScreen.appendUniqueId(entityTypesValue, id);
    }

    private void chooseItem(ResourceLocation id) {
        itemsValue = TalentMetadataScreen.appendUniqueId(itemsValue, id);
    }

    private void chooseEntityTag(ResourceLocation id) {
        entityTagsValue = TalentMetadataScreen.appendUniqueId(entityTagsValue, id);
    }

    private void chooseItemTag(ResourceLocation id) {
        itemTagsValue = TalentMetadataScreen.appendUniqueId(itemTagsValue, id);
    }

    private void chooseDamageTag(ResourceLocation id) {
        damageTagsValue = TalentMetadataScreen.appendUniqueId(damageTagsValue, id);
    }

    private void returnParent() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    /**
     * Closing the screen returns to the parent like Cancel, without saving.
     */
    @Override
    public void m_7379_() {
        returnParent();
    }
}

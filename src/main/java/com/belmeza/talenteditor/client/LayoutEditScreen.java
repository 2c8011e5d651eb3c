/*
 * Edits one talent book layout definition on the client, for a new layout, a copy or an existing
 * one. Numeric settings are held as raw text, next to two toggles, slot and page lists, and
 * optional book and draw UI documents. Widget callbacks change this state, set dirty and clear the
 * shared validation state. Submitting range-checks the text, rebuilds the JSON, attaches or drops
 * the UI documents and sends it against the revision taken at construction. A commit moves that
 * revision forward and locks the id, while the canvas and page sub-screens report back through
 * callbacks and updatePages/updateSlots.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belmeza.talenteditor.compile.UiDocumentCodec;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.domain.UiDocument;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.ValidationResultPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Common GUI editor for both creating and editing book/draw layouts. */
public final class LayoutEditScreen extends EditorDefinitionScreen {
    private final EditorBootstrap bootstrap;
    private final LayoutDraft draft;
    private ResourceLocation definitionId;
    private boolean existing;
    /**
     * Revision the submission is checked against: taken from the bootstrap at construction and
     * replaced by the active revision after each commit.
     */
    private long baseRevision;
    private boolean enabled;
    private boolean showGeneratedEffects;
    /**
     * Replaced whole, with immutable copies, by updateSlots/updatePages rather than changed in
     * place.
     */
    private List<LayoutDraft.SlotDraft> slots;
    private List<LayoutDraft.PageDraft> pages;
    /**
     * Form values stay as text so the widgets can be rebuilt with whatever the user typed; they
     * are parsed only in parseForm and gridTemplate.
     */
    private String idValue;
    private String backgroundValue;
    private String priorityValue;
    private String panelPercentValue;
    private String columnsValue;
    private String rowsValue;
    private String slotWidthValue;
    private String slotHeightValue;
    private String iconSizeValue;
    /**
     * Empty means no custom document: parseForm then removes the key from the JSON, and openUi
     * starts from a generated base instead.
     */
    private Optional<UiDocument> bookUi;
    private Optional<UiDocument> drawUi;
    private EditBox idField;
    /**
     * Message shown with the submission result; any keystroke in a text field clears it.
     */
    private String localStatus = "";
    /**
     * Set by every edit and cleared only in committed.
     */
    private boolean dirty;

    /**
     * The title key depends on whether the definition already exists; every draft number is copied
     * into its decimal text form for editing.
     */
    private LayoutEditScreen(EditorBootstrap bootstrap, LayoutDraft draft,
            ResourceLocation id, boolean existing) {
        super(Component.m_237115_(existing
                ? "screen.talent_editor.layout.edit.title"
                : "screen.talent_editor.layout.create.title"));
        this.bootstrap = bootstrap;
        this.draft = draft;
        this.bookUi = draft.ui(false);
        this.drawUi = draft.ui(true);
        this.definitionId = id;
        this.existing = existing;
        this.baseRevision = bootstrap.revision();
        this.enabled = draft.enabled();
        this.showGeneratedEffects = draft.showGeneratedEffects();
        this.slots = draft.slots();
        this.pages = draft.pages();
        this.idValue = id.toString();
        this.backgroundValue = draft.background();
        this.priorityValue = Integer.toString(draft.priority());
        this.panelPercentValue = Integer.toString(draft.panelPercent());
        this.columnsValue = Integer.toString(draft.columns());
        this.rowsValue = Integer.toString(draft.rows());
        this.slotWidthValue = Integer.toString(draft.slotWidth());
        this.slotHeightValue = Integer.toString(draft.slotHeight());
        this.iconSizeValue = Integer.toString(draft.iconSize());
    }

    /**
     * A blank draft under the placeholder id custom:new_layout; existing is false, so the id box
     * stays editable.
     */
    public static LayoutEditScreen createNew(EditorBootstrap bootstrap) {
        return new LayoutEditScreen(bootstrap, LayoutDraft.create(),
                new ResourceLocation("custom", "new_layout"), false);
    }

    public static LayoutEditScreen editExisting(EditorBootstrap bootstrap,
            ResourceLocation id, String json) {
        return new LayoutEditScreen(bootstrap, LayoutDraft.parse(json), id, true);
    }

    /**
     * Starts from the source's JSON and id but as a new definition, so the id box stays editable
     * and a save does not overwrite the source.
     */
    static LayoutEditScreen copyOf(EditorBootstrap bootstrap,
            ResourceLocation source, String json) {
        return new LayoutEditScreen(bootstrap, LayoutDraft.parse(json),
                source, false);
    }

    @Override
    protected void m_7856_() {
        // Form width is capped at 700 with a 16 pixel margin on each side and centred; a 500 wide
        // screen gives width 468 at x 16.
        int width = Math.min(700, f_96543_ - 32), x = (f_96543_ - width) / 2, gap = 6;
        // Priority takes a fifth of the row but at least 65 pixels; the id box gets the rest minus
        // the gap.
        int priorityWidth = Math.max(65, width / 5);
        idField = field(x, 38, width - priorityWidth - gap, idValue,
                256, value -> idValue = value);
        // The id can be changed only before the definition exists on the server.
        idField.m_94186_(!existing);
        field(x + width - priorityWidth, 38, priorityWidth, priorityValue,
                8, value -> priorityValue = value);
        int half = (width - gap) / 2;
        // Each toggle flips its flag, then relabels itself from the new value.
        m_142416_(EditorWidgets.button(enabledLabel(), button -> {
            dirty = true;
            enabled = !enabled;
            button.m_93666_(enabledLabel());
            ClientEditorState.clearValidation();
        }).m_252987_(x, 66, half, 20).m_253136_());
        m_142416_(EditorWidgets.button(effectsLabel(), button -> {
            dirty = true;
            showGeneratedEffects = !showGeneratedEffects;
            button.m_93666_(effectsLabel());
            ClientEditorState.clearValidation();
        }).m_252987_(x + half + gap, 66, width - half - gap, 20).m_253136_());
        m_142416_(EditorWidgets.button(UiCanvasEditorScreen.tr("book_editor"),
                button -> openUi(false))
                .m_252987_(x, 107, half, 24).m_253136_());
        m_142416_(EditorWidgets.button(UiCanvasEditorScreen.tr("draw_editor"),
                button -> openUi(true))
                .m_252987_(x + half + gap, 107, width - half - gap, 24).m_253136_());
        // The page count in the label is read when the widgets are built, so it changes only when
        // they are rebuilt.
        m_142416_(EditorWidgets.button(UiCanvasEditorScreen.tr("page_contents", pages.size()),
                button -> openPageEditor()).m_252987_(x, 160, width, 20).m_253136_());
        // Four bottom buttons share the width minus three gaps; the save button takes whatever
        // remains, so rounding loss goes to it (width 468 gives 112 each and 114 for save).
        int bottom = f_96544_ - 28, buttonWidth = (width - gap * 3) / 4;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"),
                button -> returnList()).m_252987_(x, bottom, buttonWidth, 20).m_253136_());
        // The id used for the actions is read from the id box at click time, not from
        // definitionId, and is null if the text does not parse.
        Button references = m_142416_(EditorWidgets.button(DefinitionReferenceScreen.buttonLabel(
                DefinitionReferenceScreen.inboundCount(bootstrap, DefinitionKind.LAYOUT, definitionId)),
                button -> definitionActions(bootstrap, ResourceLocation.m_135820_(idField.m_94155_().strip()),
                        existing, this::openReferences))
                .m_252987_(x + buttonWidth + gap, bottom, buttonWidth, 20).m_253136_());
        references.f_93623_ = true;
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.validate"),
                button -> submit(false)).m_252987_(x + 2 * (buttonWidth + gap), bottom,
                        buttonWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.save"),
                EditorTheme.Tone.PRIMARY, button -> submit(true))
                .m_252987_(x + 3 * (buttonWidth + gap), bottom,
                        width - 3 * (buttonWidth + gap), 20).m_253136_());
        watchDefinition(DefinitionKind.LAYOUT);
    }

    /**
     * Builds a text box with a length limit; every edit sets dirty, stores the value through the
     * setter, clears validation and clears the local status.
     */
    private EditBox field(int x, int y, int width, String value,
            int limit, Consumer<String> setter) {
        EditBox box = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        box.m_94199_(limit);
        box.m_94144_(value);
        box.m_94151_(next -> {
            dirty = true;
            setter.accept(next);
            ClientEditorState.clearValidation();
            localStatus = "";
        });
        m_142416_(box);
        return box;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int width = Math.min(700, f_96543_ - 32), x = (f_96543_ - width) / 2;
        // The panel is drawn before the widgets so they appear on top of it; labels are drawn
        // afterwards.
        EditorTheme.panel(g, x - 6, 94, width + 12, 92);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        EditorTheme.title(g, f_96547_, f_96539_, f_96543_);
        g.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.layout.id"),
                x, 26, 0xFF9AAFC4, false);
        int priorityWidth = Math.max(65, width / 5);
        g.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.layout.priority"),
                x + width - priorityWidth, 26, 0xFF9AAFC4, false);
        int half = (width - 6) / 2;
        // Each caption says whether that UI is a custom document or the current base, cut to half
        // the width so the two captions do not run into each other.
        g.m_280056_(f_96547_, f_96547_.m_92834_(UiCanvasEditorScreen.tr(bookUi.isPresent()
                ? "custom_base" : "current_base").getString(), half), x, 138,
                0xFF9AAFC4, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(UiCanvasEditorScreen.tr(drawUi.isPresent()
                ? "custom_base" : "current_base").getString(), half), x + half + 6, 138,
                0xFF9AAFC4, false);
        // The flow hint is drawn only on screens at least 290 pixels tall.
        if (f_96544_ >= 290) {
            g.m_280554_(f_96547_, UiCanvasEditorScreen.tr("layout_flow"), x, 194, width, 0xFF9AAFC4);
        }
        renderResult(g, x, width);
    }

    private void renderResult(GuiGraphics g, int x, int width) {
        renderSubmissionResult(g, x, width, localStatus);
    }

    /**
     * Does nothing while a submission is pending or when the form fails to parse; commit true
     * saves, false asks only for validation.
     */
    private void submit(boolean commit) {
        if (submissionPending()) {
            return;
        }
        Parsed parsed = parseForm();
        if (parsed == null) {
            return;
        }
        ClientEditorState.clearValidation();
        localStatus = Component.m_237115_("screen.talent_editor.result.waiting").getString();
        sendDefinition(baseRevision, parsed.id(), parsed.json(), commit);
    }

    /**
     * Returns null after setting a status message on any failure, otherwise the id, the JSON and a
     * typed definition.
     */
    private Parsed parseForm() {
        String rawId = idValue.strip();
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        // The id must parse and must name its namespace: "foo" would parse with the default
        // namespace but is rejected here.
        if (id == null || !rawId.contains(":")) {
            return invalid("screen.talent_editor.layout.invalid_id");
        }
        Optional<ResourceLocation> background = Optional.empty();
        String rawBackground = backgroundValue.strip();
        if (!rawBackground.isBlank()) {
            ResourceLocation bg = ResourceLocation.m_135820_(rawBackground);
            if (bg == null || !rawBackground.contains(":")) {
                return invalid("screen.talent_editor.layout.invalid_background");
            }
            background = Optional.of(bg);
        }
        // parseInt returns Integer.MIN_VALUE for bad or out-of-range text; priority can be
        // negative, so it is tested against that value, while the other fields have positive
        // minimums and a negative check suffices.
        int priority = parseInt(priorityValue, -100_000, 100_000);
        int panel = parseInt(panelPercentValue, 25, 70);
        int columns = parseInt(columnsValue, 1, 8);
        int rows = parseInt(rowsValue, 1, 10);
        int slotWidth = parseInt(slotWidthValue, 24, 128);
        int slotHeight = parseInt(slotHeightValue, 22, 96);
        int iconSize = parseInt(iconSizeValue, 8, 64);
        // The icon must leave 4 pixels of slot height: a slot height of 22 allows icons up to 18.
        if (priority == Integer.MIN_VALUE || panel < 0 || columns < 0 || rows < 0
                || slotWidth < 0 || slotHeight < 0 || iconSize < 0
                || iconSize > slotHeight - 4) {
            return invalid("screen.talent_editor.layout.invalid_geometry");
        }
        // JSON is built from a fresh parse of the draft snapshot combined with the edited values,
        // so the draft held by this screen is not modified.
        String json = LayoutDraft.parse(draft.snapshot()).toJson(
                enabled, priority, rawBackground, panel, columns, rows,
                slotWidth, slotHeight, iconSize, showGeneratedEffects, slots,
                pages);
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Present UI documents are written; absent ones are removed so no key carried over from
        // the draft survives.
        if (bookUi.isPresent()) root.add("bookUi", UiDocumentCodec.toJson(bookUi.orElseThrow()));
        else root.remove("bookUi");
        if (drawUi.isPresent()) root.add("drawUi", UiDocumentCodec.toJson(drawUi.orElseThrow()));
        else root.remove("drawUi");
        json = root.toString();
        // Output over 131072 characters is refused; this path sets the status directly and does
        // not clear validation, unlike invalid.
        if (json.length() > 131072) {
            localStatus = UiCanvasEditorScreen.tr("too_large").getString();
            return null;
        }
        // submit sends only the id and the JSON from this result.
        List<TalentBookLayoutDefinition.SlotDefinition> slotDefs =
                slots.stream().map(LayoutDraft.SlotDraft::definition).toList();
        List<TalentBookLayoutDefinition.PageDefinition> pageDefs = pages.stream().map(page ->
                new TalentBookLayoutDefinition.PageDefinition(page.id(),
                        page.background().isBlank() ? Optional.empty()
                                : Optional.of(new ResourceLocation(page.background())),
                        page.slots().stream().map(LayoutDraft.SlotDraft::definition).toList())).toList();
        TalentBookLayoutDefinition definition = new TalentBookLayoutDefinition(id, 2,
                enabled, priority, background, panel, columns, rows,
                slotWidth, slotHeight, iconSize, showGeneratedEffects,
                slotDefs, pageDefs, bookUi, drawUi);
        return new Parsed(id, json, definition);
    }

    /**
     * Opens the canvas on the custom document, or on a base generated from the current state; the
     * callback stores the edited document, sets dirty and shows a hint that the change was
     * applied.
     */
    private void openUi(boolean draw) {
        if (f_96541_ == null) return;
        Optional<UiDocument> current = draw ? drawUi : bookUi;
        UiDocument initial = current.isPresent() ? current.orElseThrow() : baseUi(draw);
        f_96541_.m_91152_(new UiCanvasEditorScreen(this, draw, initial, value -> {
            dirty = true;
            if (draw) drawUi = value; else bookUi = value;
            ClientEditorState.clearValidation();
            localStatus = UiCanvasEditorScreen.tr("applied_hint").getString();
        }));
    }

    private Parsed invalid(String key) {
        ClientEditorState.clearValidation();
        localStatus = Component.m_237115_(key).getString();
        return null;
    }

    private Component enabledLabel() {
        return Component.m_237115_(enabled
                ? "screen.talent_editor.layout.enabled_yes"
                : "screen.talent_editor.layout.enabled_no");
    }

    private Component effectsLabel() {
        return Component.m_237115_(showGeneratedEffects
                ? "screen.talent_editor.layout.effects_yes"
                : "screen.talent_editor.layout.effects_no");
    }

    EditorBootstrap bootstrap() { return bootstrap; }
    /**
     * Builds a definition from the current toggles, slots, pages and background with priority 0;
     * geometry comes from the draft as loaded, not from the edited text, and a background that
     * fails to parse is treated as absent.
     */
    UiDocument baseUi(boolean draw) {
        TalentBookLayoutDefinition legacy = new TalentBookLayoutDefinition(definitionId, 2,
                enabled, 0, backgroundValue.isBlank() ? Optional.empty()
                : Optional.ofNullable(ResourceLocation.m_135820_(backgroundValue)),
                draft.panelPercent(), draft.columns(), draft.rows(), draft.slotWidth(),
                draft.slotHeight(), draft.iconSize(), showGeneratedEffects,
                slots.stream().map(LayoutDraft.SlotDraft::definition).toList(),
                pages.stream().map(page -> new TalentBookLayoutDefinition.PageDefinition(page.id(),
                        page.background().isBlank() ? Optional.empty()
                                : Optional.of(new ResourceLocation(page.background())),
                        page.slots().stream().map(LayoutDraft.SlotDraft::definition).toList())).toList());
        // The template also depends on the editor's automatic synthesis setting.
        return UiTemplates.create(draw, legacy,
                ClientEditorState.editorSettings().automaticSynthesis());
    }
    List<LayoutDraft.PageDraft> pages() { return pages; }
    /**
     * Largest slot count of any page, or 0 when there are no pages.
     */
    int requiredPageSlots() { return pages.stream().mapToInt(page -> page.slots().size()).max().orElse(0); }
    void editPageContents() { openPageEditor(); }

    private void openPageEditor() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new LayoutPageEditorScreen(this, pages, defaultPageSlots()));
        }
    }

    /**
     * Stores an immutable copy so later changes to the caller's list do not reach this screen.
     */
    void updatePages(List<LayoutDraft.PageDraft> value) {
        dirty = true;
        pages = List.copyOf(value);
        ClientEditorState.clearValidation();
    }

    void updateSlots(List<LayoutDraft.SlotDraft> value) {
        dirty = true;
        slots = List.copyOf(value);
        ClientEditorState.clearValidation();
    }

    /**
     * Falls back to a grid when there are no slots; capacity is the book UI's slot count if one
     * exists, otherwise the larger of the source size and the largest page.
     */
    private List<LayoutDraft.SlotDraft> defaultPageSlots() {
        List<LayoutDraft.SlotDraft> source = slots.isEmpty() ? gridTemplate() : slots;
        int capacity = bookUi.map(UiDocument::slotCount).orElse(Math.max(source.size(), requiredPageSlots()));
        return LayoutContentSlots.template(source, capacity);
    }

    /**
     * Invalid text falls back to the draft's values; with 2 columns, 1 row and 32 by 30 slots this
     * yields grid_0_0 at (0,0) and grid_0_1 at (32,0), and the icon is capped at height minus 4.
     */
    private List<LayoutDraft.SlotDraft> gridTemplate() {
        int columns = validOr(columnsValue, 1, 8, draft.columns());
        int rows = validOr(rowsValue, 1, 10, draft.rows());
        int width = validOr(slotWidthValue, 24, 128, draft.slotWidth());
        int height = validOr(slotHeightValue, 22, 96, draft.slotHeight());
        int icon = Math.min(validOr(iconSizeValue, 8, 64, draft.iconSize()), height - 4);
        ArrayList<LayoutDraft.SlotDraft> result = new ArrayList<>();
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
            result.add(new LayoutDraft.SlotDraft("grid_" + row + '_' + column,
                    column * width, row * height, width, height, icon));
        }
        return List.copyOf(result);
    }

    /**
     * Like parseInt, but substitutes the fallback instead of returning the sentinel.
     */
    private static int validOr(String value, int minimum, int maximum, int fallback) {
        int parsed = parseInt(value, minimum, maximum);
        return parsed == Integer.MIN_VALUE ? fallback : parsed;
    }

    /**
     * Uses the newest bootstrap available, and works only for definitions that already exist.
     */
    private void openReferences() {
        EditorBootstrap bootstrap = latestBootstrap(this.bootstrap);
        if (!existing || f_96541_ == null) return;
        int count = DefinitionReferenceScreen.inboundCount(
                bootstrap, DefinitionKind.LAYOUT, definitionId);
        f_96541_.m_91152_(new DefinitionReferenceScreen(
                this, bootstrap, DefinitionKind.LAYOUT, definitionId, count));
    }

    /**
     * leaveDefinition decides whether and when leaveNow runs; closing the screen takes the same
     * route.
     */
    private void returnList() {
        leaveDefinition(this::leaveNow);
    }

    /**
     * Returns to the list with the latest bootstrap when one is known, otherwise the one this
     * screen opened with.
     */
    private void leaveNow() {
        if (f_96541_ == null) return;
        EditorBootstrap latest = ClientEditorState.bootstrap();
        f_96541_.m_91152_(new LayoutListScreen(latest == null ? bootstrap : latest));
    }
    @Override public void m_7379_() { returnList(); }
    /**
     * Surrounding whitespace is ignored; " 3 " gives 3, while "abc" or 9 with a range of 1 to 8
     * gives Integer.MIN_VALUE.
     */
    private static int parseInt(String value, int min, int max) {
        try {
            int parsed = Integer.parseInt(value.strip());
            return parsed < min || parsed > max ? Integer.MIN_VALUE : parsed;
        } catch (NumberFormatException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Result of a successful parseForm.
     */
    private record Parsed(ResourceLocation id, String json,
            TalentBookLayoutDefinition definition) { }

    /**
     * Joins all editable state, plus the original snapshot, into one string, so any edited part
     * yields a different value.
     */
    @Override protected String draftState() {
        return fieldsState() + enabled + showGeneratedEffects + slots + pages
                + bookUi + drawUi + draft.snapshot();
    }
    /**
     * Saving a draft is a full commit through submit.
     */
    @Override protected void saveDraft() { submit(true); }
    /**
     * After a commit the definition exists: the returned revision becomes the base, the id is
     * locked, and definitionId follows the id box when its text parses.
     */
    @Override protected void committed(ValidationResultPacket value) {
        baseRevision = value.activeRevision();
        existing = true;
        idField.m_94186_(false);
        ResourceLocation saved = ResourceLocation.m_135820_(idField.m_94155_().strip());
        if (saved != null) definitionId = saved;
        dirty = false;
    }
}

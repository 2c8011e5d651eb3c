/*
 * Lets the user create, copy or edit one talent definition through an id and name header above a
 * grouped overview list, where each row opens a sub-screen that edits the shared TalentDraft held
 * here. Sub-screens write back through the update and apply methods, and each of those goes
 * through changed, which clears any earlier validation and replaces the status line. Before
 * switching away, captureOverviewState stores the header text, list scroll and selected row so
 * that the next layout rebuild can restore them. Validate and Save serialize the draft with the
 * current name and send it with the revision captured at construction; a committed result replaces
 * that revision and locks the id.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.ValidationResultPacket;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentEditScreen extends EditorDefinitionScreen {
    private final EditorBootstrap bootstrap;
    private final TalentDraft draft;
    /**
     * When true, leaving asks for a fresh editor open that lands on the talent tree instead of
     * switching to the home screen.
     */
    private final boolean returnToTalentTree;
    /**
     * Chooses the title key and whether the id field can be edited; a successful commit sets it to
     * true.
     */
    private boolean existing;
    /**
     * Revision the draft was based on, sent with every submission; it changes only when committed
     * stores the server's active revision.
     */
    private long baseRevision;
    /**
     * Text copies of the header fields, kept outside the widgets so they survive the widgets being
     * recreated on each layout rebuild.
     */
    private String idValue;
    private String nameValue;
    private EditBox idField;
    private EditBox nameField;
    private TalentEditOptionList overviewList;
    /**
     * Saved list position and selected row key, captured before leaving for a sub-screen and
     * reapplied when the list is rebuilt.
     */
    private double overviewScroll;
    private String overviewSelectedKey = "";
    /**
     * Status text handed to renderSubmissionResult; set by changed, by submit and by tree relation
     * mutations.
     */
    private String localStatus = "";

    /**
     * Used by every factory except the tree path, so returnToTalentTree is false.
     */
    private TalentEditScreen(EditorBootstrap bootstrap, TalentDraft draft, ResourceLocation id, boolean existing) {
        this(bootstrap, draft, id, existing, false);
    }

    private TalentEditScreen(
            EditorBootstrap bootstrap,
            TalentDraft draft,
            ResourceLocation id,
            boolean existing,
            boolean returnToTalentTree) {
        super(Component.m_237115_(existing
                ? "screen.talent_editor.edit.title"
                : "screen.talent_editor.create.title"));
        this.bootstrap = bootstrap;
        this.draft = draft;
        this.returnToTalentTree = returnToTalentTree;
        this.existing = existing;
        // Read once here, so later bootstrap refreshes do not move the base revision until a
        // commit replaces it.
        baseRevision = bootstrap.revision();
        idValue = id.toString();
        nameValue = draft.name();
    }

    /**
     * Starts from an empty draft under custom:new_talent; because existing is false the user can
     * change that id.
     */
    public static TalentEditScreen createNew(EditorBootstrap bootstrap) {
        return new TalentEditScreen(bootstrap, TalentDraft.create(), new ResourceLocation("custom", "new_talent"), false);
    }

    public static TalentEditScreen editExisting(EditorBootstrap bootstrap, ResourceLocation id, String json) {
        return new TalentEditScreen(bootstrap, TalentDraft.parse(json), id, true);
    }

    /// Applies the tree's relation mutation, then opens the talent overview or the requested relation page.
    static Screen editExistingFromTree(
            EditorBootstrap bootstrap,
            ResourceLocation id,
            String json,
            TalentTreeEditRequest request) {
        // The owner is built first so that both relation pages below receive it as the editor and
        // as the screen to return to.
        var owner = new TalentEditScreen(bootstrap, TalentDraft.parse(json), id, true, true);
        var result = TalentRelationMutation.apply(owner.draft, request);
        // A status is only set when a mutation was requested; the result's enum name, lowercased,
        // completes the message key.
        if (request.mutation() != TalentTreeEditRequest.Mutation.NONE) {
            owner.localStatus = Component.m_237115_(
                    "screen.talent_editor.tree.mutation." + result.name().toLowerCase(Locale.ROOT)).getString();
        }
        // Covers every page value; TALENT shows the overview itself, the other two open directly
        // on a relation page that returns to the overview.
        return switch (request.page()) {
            case TALENT -> owner;
            case ACQUISITION -> new TalentRequirementsScreen(owner, owner);
            case SYNTHESIS -> new TalentSynthesisScreen(owner, owner);
        };
    }

    /**
     * Same parsed content as editExisting, but marked as not existing so the id field stays
     * editable.
     */
    static TalentEditScreen copyOf(EditorBootstrap bootstrap, ResourceLocation id, String json) {
        return new TalentEditScreen(bootstrap, TalentDraft.parse(json), id, false);
    }

    @Override
    protected void m_7856_() {
        // Form width is capped at 720 and otherwise leaves 16 pixels on each side; a 400 pixel
        // wide screen gives 368 with x at 16.
        int formWidth = Math.min(720, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        this.idField = new EditBox(this.f_96547_, x, 43, formWidth, 20,
                Component.m_237115_("screen.talent_editor.form.id"));
        idField.m_94199_(256);
        // Fields are seeded from the stored values and write back on every edit, so idValue and
        // nameValue follow the typed text.
        idField.m_94144_(idValue);
        idField.m_94151_(value -> idValue = value);
        // Once a definition exists its id can no longer be changed here.
        idField.m_94186_(!existing);
        this.m_142416_(idField);
        this.nameField = new EditBox(this.f_96547_, x, 76, formWidth, 20,
                Component.m_237115_("screen.talent_editor.form.name"));
        nameField.m_94199_(512);
        nameField.m_94144_(nameValue);
        nameField.m_94151_(value -> nameValue = value);
        this.m_142416_(nameField);

        // The list fills the space between the header panel and the button row, from y 108 down to
        // 57 pixels above the bottom.
        overviewList = new TalentEditOptionList(this.f_96541_, this.f_96543_, this.f_96544_, 108, this.f_96544_ - 57);
        // Rows are rebuilt from the current draft on every layout, and the saved scroll and
        // selection are applied only after the rows exist.
        populateOverview();
        overviewList.m_93410_(overviewScroll);
        overviewList.restoreSelectedKey(overviewSelectedKey);
        this.m_142416_(overviewList);

        int bottomY = this.f_96544_ - 28;
        int bottomGap = 6;
        // Four buttons share the width with three 6 pixel gaps and are never narrower than 54; for
        // a width of 368 each gets (368 - 18) / 4 = 87.
        int bottomWidth = Math.max(54, (formWidth - bottomGap * 3) / 4);
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> returnHome())
                .m_252987_(x, bottomY, bottomWidth, 20)
                .m_253136_());
        // The count on the label uses the id as it was when the layout was built.
        int referenceCount = DefinitionReferenceScreen.inboundCount(
                bootstrap,
                DefinitionKind.TALENT,
                ResourceLocation.m_135820_(idValue));
        // On click the id is read again from the field and stripped, so the action uses whatever
        // id is currently typed.
        Button references = this.m_142416_(EditorWidgets.button(
                        DefinitionReferenceScreen.buttonLabel(referenceCount),
                        button -> definitionActions(
                                bootstrap,
                                ResourceLocation.m_135820_(idField.m_94155_().strip()),
                                existing,
                                this::openReferences))
                .m_252987_(x + bottomWidth + bottomGap, bottomY, bottomWidth, 20)
                .m_253136_());
        // The flag is set to true directly after creation, whatever the reference count is.
        references.f_93623_ = true;
        this.m_142416_(EditorWidgets.button(
                        Component.m_237115_("screen.talent_editor.validate"),
                        button -> submit(false))
                .m_252987_(x + (bottomWidth + bottomGap) * 2, bottomY, bottomWidth, 20)
                .m_253136_());
        // Save takes whatever width remains, so rounding leftovers go to it; for 368 it starts 279
        // pixels in and is 89 wide.
        this.m_142416_(EditorWidgets.button(
                        Component.m_237115_("screen.talent_editor.save"),
                        EditorTheme.Tone.PRIMARY,
                        button -> submit(true))
                .m_252987_(x + (bottomWidth + bottomGap) * 3,
                        bottomY,
                        formWidth - (bottomWidth + bottomGap) * 3,
                        20)
                .m_253136_());
        watchDefinition(DefinitionKind.TALENT);
    }

    /**
     * Rows are added in fixed groups; each option row uses its section's enum name, lowercased, as
     * its key and for its label and summary keys.
     */
    private void populateOverview() {
        var overview = draft.editorOverview();
        header("display");
        option(TalentDraft.EditorSection.TEXT, overview, this::openTextSettings);
        option(TalentDraft.EditorSection.METADATA, overview, this::openMetadataSettings);
        option(TalentDraft.EditorSection.PRESENTATION, overview, this::openPresentationSettings);
        header("progression");
        option(TalentDraft.EditorSection.OFFER, overview, this::openOfferSettings);
        option(TalentDraft.EditorSection.REQUIREMENTS, overview, this::openRequirementsSettings);
        option(TalentDraft.EditorSection.SYNTHESIS, overview, this::openSynthesisSettings);
        option(TalentDraft.EditorSection.LIFECYCLE, overview, this::openLifecycleSettings);
        header("effects");
        option(TalentDraft.EditorSection.BASIC_EFFECTS, overview, this::openBasicEffects);
        option(TalentDraft.EditorSection.SPECIAL_EFFECTS, overview, this::openSpecialEffects);
        // All four action sections open the same list screen and differ only by the action
        // location passed in.
        option(TalentDraft.EditorSection.ACTIVE_INTERFACES, overview, () ->
                openActions(TalentDraft.AdvancedActionLocation.ACTIVE_EFFECTS));
        header("events");
        // The trigger editor is opened with this screen as the screen to return to.
        option(TalentDraft.EditorSection.TRIGGERS, overview, () -> openTriggerSettings(this));
        option(TalentDraft.EditorSection.ON_ACQUIRE_ACTIONS, overview, () ->
                openActions(TalentDraft.AdvancedActionLocation.ON_ACQUIRE));
        option(TalentDraft.EditorSection.ON_SYNTHESIZE_ACTIONS, overview, () ->
                openActions(TalentDraft.AdvancedActionLocation.ON_SYNTHESIZE));
        option(TalentDraft.EditorSection.ON_REMOVE_ACTIONS, overview, () ->
                openActions(TalentDraft.AdvancedActionLocation.ON_REMOVE));
        header("advanced");
        option(TalentDraft.EditorSection.RAW_JSON, overview, this::openRawJson);
    }

    private void header(String key) {
        overviewList.addHeader(Component.m_237115_("screen.talent_editor.overview.group." + key));
    }

    private void option(
            TalentDraft.EditorSection section,
            TalentDraft.EditorOverview overview,
            Runnable action) {
        // The section state is read once from the overview snapshot and supplies the summary, the
        // configured flag and the advanced-only flag for the row.
        var state = overview.section(section);
        String key = section.name().toLowerCase(Locale.ROOT);
        overviewList.addOption(
                key,
                Component.m_237115_("screen.talent_editor.overview.item." + key),
                overviewSummary(section, state),
                state.configured(),
                state.advancedOnly(),
                action);
    }

    private Component overviewSummary(
            TalentDraft.EditorSection section,
            TalentDraft.EditorSectionState state) {
        String prefix = "screen.talent_editor.overview.summary.";
        // The switch covers every section, so adding an EditorSection value requires a case here.
        return switch (section) {
            case TEXT -> state.configured()
                    ? Component.m_237110_(prefix + "text", state.count())
                    : Component.m_237115_(prefix + "default");
            case METADATA -> state.configured()
                    ? Component.m_237110_(prefix + "metadata", state.count())
                    : Component.m_237115_(prefix + "metadata_default");
            case PRESENTATION -> countSummary(prefix, "presentation", state);
            case OFFER -> offerSummary(prefix);
            // An advanced-only state takes priority over the count; otherwise zero gives the none
            // text and a positive count is shown with the translated requirement mode.
            case REQUIREMENTS -> state.advancedOnly()
                    ? Component.m_237115_(prefix + "advanced")
                    : state.count() == 0
                    ? Component.m_237115_(prefix + "none")
                    : Component.m_237110_(prefix + "requirements", state.count(),
                            Component.m_237115_("screen.talent_editor.tree.mode."
                                    + requirements().mode().name().toLowerCase(Locale.ROOT)));
            // Enabled synthesis shows its count, disabled synthesis that still has entries shows
            // the count under a disabled key, and disabled with no entries shows only disabled.
            case SYNTHESIS -> synthesis().enabled()
                    ? Component.m_237110_(prefix + "synthesis", state.count())
                    : state.count() > 0
                    ? Component.m_237110_(prefix + "synthesis_disabled", state.count())
                    : Component.m_237115_(prefix + "disabled");
            // An unconfigured lifecycle is reported as permanent; otherwise the duration in ticks
            // and the draw limit are shown.
            case LIFECYCLE -> state.configured()
                    ? Component.m_237110_(prefix + "lifecycle", lifecycle().durationTicks(),
                    lifecycle().removeAfterDraws())
                    : Component.m_237115_(prefix + "permanent");
            case BASIC_EFFECTS, SPECIAL_EFFECTS, ACTIVE_INTERFACES -> countSummary(prefix, "effects", state);
            case TRIGGERS -> countSummary(prefix, "triggers", state);
            case ON_ACQUIRE_ACTIONS, ON_SYNTHESIZE_ACTIONS, ON_REMOVE_ACTIONS ->
                    countSummary(prefix, "actions", state);
            case RAW_JSON -> state.configured()
                    ? Component.m_237115_(prefix + "advanced")
                    : Component.m_237115_(prefix + "json_fallback");
        };
    }

    private Component offerSummary(String prefix) {
        // A draft without any offer definition gets its own message, separate from an offer that
        // exists but is disabled.
        if (!draft.hasOfferDefinition()) {
            return Component.m_237115_(prefix + "offer_legacy_disabled");
        }
        TalentDraft.OfferDraft value = offer();
        if (!value.enabled()) {
            return Component.m_237115_(prefix + "disabled");
        }
        // An empty pool list reads as all pools, a list holding exactly talent_editor:default gets
        // the default label, and any other list shows its size.
        Component pools = value.pools().isEmpty()
                ? Component.m_237115_(prefix + "all_pools")
                : value.pools().equals(List.of(new ResourceLocation("talent_editor", "default")))
                ? Component.m_237115_(prefix + "default_pool")
                : Component.m_237110_(prefix + "pool_count", value.pools().size());
        // The weight goes through compact, so 2.0 shows as 2 and 0.25 stays 0.25.
        return Component.m_237110_(prefix + "offer", compact(value.weight()), pools);
    }

    private static Component countSummary(
            String prefix,
            String kind,
            TalentDraft.EditorSectionState state) {
        // A zero count uses the shared none key rather than the kind-specific key.
        return state.count() == 0
                ? Component.m_237115_(prefix + "none")
                : Component.m_237110_(prefix + kind, state.count());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The three panels are drawn before super renders the widgets, so the fields, list and
        // buttons appear on top of them.
        this.m_280273_(graphics);
        int formWidth = Math.min(720, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        EditorTheme.panel(graphics, x - 7, 27, formWidth + 14, 75);
        // Math.max keeps the list panel at least one pixel high on very short windows.
        EditorTheme.panel(graphics, x - 7, 104, formWidth + 14, Math.max(1, this.f_96544_ - 160));
        EditorTheme.panel(graphics, x - 7, this.f_96544_ - 53, formWidth + 14, 48);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("screen.talent_editor.form.id"),
                x,
                32,
                -6639676,
                false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("screen.talent_editor.form.name"),
                x,
                65,
                -6639676,
                false);
        // The status text and any validation result are drawn last, over the panels.
        renderResult(graphics, x, formWidth);
    }

    private void renderResult(GuiGraphics graphics, int x, int formWidth) {
        renderSubmissionResult(graphics, x, formWidth, localStatus);
    }

    public void addAttribute(ResourceLocation attribute) {
        addAttributeEffect(attribute);
    }

    /**
     * Overview state is captured before the draft changes; the draft's raw index of the added row
     * is returned unchanged to the caller.
     */
    int addAttributeEffect(ResourceLocation attribute) {
        captureOverviewState();
        int rawIndex = draft.addAttribute(attribute);
        changed(Component.m_237110_("screen.talent_editor.attribute_added", attribute).getString());
        return rawIndex;
    }

    /**
     * Works like addAttributeEffect, with its own status message.
     */
    int addEffectImmunity(ResourceLocation effect) {
        captureOverviewState();
        int rawIndex = draft.addEffectImmunity(effect);
        changed(Component.m_237110_("screen.talent_editor.immunity_added", effect).getString());
        return rawIndex;
    }

    /**
     * Works like addAttributeEffect, with its own status message.
     */
    int addMaintainedEffect(ResourceLocation effect) {
        captureOverviewState();
        int rawIndex = draft.addMaintainedEffect(effect);
        changed(Component.m_237110_("screen.talent_editor.maintained_effect_added", effect).getString());
        return rawIndex;
    }

    public TalentDraft.OfferDraft offer() {
        return draft.offer();
    }

    public TalentDraft.MetadataDraft metadata() {
        return draft.metadata();
    }

    public TalentDraft.TextStylesDraft textStyles() {
        return draft.textStyles();
    }

    public void updateTextStyles(LocalizedTextDraft name, List<LocalizedTextDraft> descriptions) {
        draft.updateTextStyles(name, descriptions);
        // The name field follows the new name's fallback text, so the next layout shows it and the
        // next submission serializes it.
        nameValue = name.fallbackText();
        changed(Component.m_237115_("screen.talent_editor.text_updated").getString());
    }

    public List<EditorBootstrap.RaritySummary> rarities() {
        return bootstrap.rarities();
    }

    EditorBootstrap bootstrap() {
        return bootstrap;
    }

    public void updateMetadata(
            boolean enabled,
            ResourceLocation rarity,
            boolean showGeneratedEffects,
            List<ResourceLocation> categories,
            Optional<ResourceLocation> icon,
            int capacityCost) {
        draft.updateMetadata(enabled, rarity, showGeneratedEffects, categories, icon, capacityCost);
        changed(Component.m_237115_("screen.talent_editor.metadata_updated").getString());
    }

    public void updateOffer(boolean enabled, double weight, List<ResourceLocation> pools) {
        draft.updateOffer(enabled, weight, pools);
        changed(Component.m_237115_("screen.talent_editor.offer_updated").getString());
    }

    public TalentDraft.RequirementsDraft requirements() {
        return draft.requirements();
    }

    public void updateRequirements(
            TalentDraft.RequirementMode mode,
            List<TalentDraft.RequirementRow> rows) {
        draft.updateRequirements(mode, rows);
        changed(Component.m_237115_("screen.talent_editor.requirements_updated").getString());
    }

    public TalentDraft.SynthesisDraft synthesis() {
        return draft.synthesis();
    }

    public void updateSynthesis(
            boolean enabled,
            List<ResourceLocation> talents,
            Map<ResourceLocation, Long> counters,
            Map<ResourceLocation, Integer> items) {
        draft.updateSynthesis(enabled, talents, counters, items);
        changed(Component.m_237115_("screen.talent_editor.synthesis_updated").getString());
    }

    /**
     * Copies the triggers from the working draft edited by the trigger screen into the shared
     * draft.
     */
    void applyTriggerDraft(TalentDraft working, int selectedTriggerRawIndex) {
        draft.replaceTriggersFrom(working);
        changed(Component.m_237115_("screen.talent_editor.triggers_updated").getString());
    }

    /**
     * Wraps the working draft in a new screen with the same id and existing flag, but its base
     * revision is read again from the bootstrap and it never returns to the tree.
     */
    TalentEditScreen detached(TalentDraft working) {
        return new TalentEditScreen(bootstrap, working, ResourceLocation.m_135820_(idValue), existing);
    }

    TalentDraft draft() {
        return draft;
    }

    void markComplexUpdated(String translationKey) {
        changed(Component.m_237115_(translationKey).getString());
    }

    void markEffectUpdated(int rawIndex, String translationKey) {
        changed(Component.m_237115_(translationKey).getString());
    }

    String effectLabel(TalentDraft.EffectRow row) {
        // Checks run in a fixed order: event effects first, then each editable kind, and anything
        // left is labelled unsupported.
        if (TalentDraft.isEventEffect(row)) {
            String eventKey = "screen.talent_editor.trigger.event." + row.dynamicSource();
            String localizedEvent = Component.m_237115_(eventKey).getString();
            // If the translation lookup returns the key itself, the raw event source name is shown
            // instead.
            if (localizedEvent.equals(eventKey)) {
                localizedEvent = row.dynamicSource();
            }
            String label = Component.m_237110_(
                    "screen.talent_editor.event_effect_row",
                    row.idOrType(),
                    localizedEvent).getString();
            // Event effects the draft cannot edit are marked with a [JSON] prefix.
            return draft.isEditableEventEffect(row) ? label : "[JSON] " + label;
        }
        if (row.editableAttribute()) {
            // Attribute rows show the id, the signed amount and the translated operation, e.g. an
            // amount of 1.5 shows as +1.5.
            return row.idOrType() + "   "
                    + signed(row.amount()) + "   "
                    + operationText(row.operation());
        }
        if (row.editableImmunity()) {
            return Component.m_237110_("screen.talent_editor.immunity_effect",
                    row.idOrType()).getString();
        }
        if (row.editableMaintainedEffect()) {
            return Component.m_237110_("screen.talent_editor.maintained_effect",
                    row.idOrType(),
                    (int) row.amount() + 1).getString();
        }
        if (row.editableDrawRefreshBonus()) {
            // The cast drops any fraction, so 2.9 is shown as 2.
            return Component.m_237110_("screen.talent_editor.refresh_bonus",
                    (int) row.amount()).getString();
        }
        if (row.editableDynamicAttribute()) {
            return Component.m_237110_("screen.talent_editor.dynamic_attribute_effect",
                    row.idOrType(),
                    Component.m_237115_("screen.talent_editor.dynamic.source."
                            + row.dynamicSource()).getString()).getString();
        }
        if (row.editableCreativeFlight()) {
            return Component.m_237115_("screen.talent_editor.creative_flight_effect").getString();
        }
        return Component.m_237110_(
                "screen.talent_editor.unsupported_effect",
                row.idOrType()).getString();
    }

    private String operationText(String operation) {
        return Component.m_237115_(
                "screen.talent_editor.operation." + operation).getString();
    }

    /**
     * Each opener does nothing when f_96541_ is null, and captures the overview state before
     * switching so that coming back restores the list.
     */
    private void openBasicEffects() {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        // -1 is passed as the starting index.
        this.f_96541_.m_91152_(new TalentEffectEditorScreen(this, bootstrap, -1));
    }

    private void openSpecialEffects() {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        this.f_96541_.m_91152_(new TalentComplexEffectsScreen(this, this, bootstrap));
    }

    private void openActions(TalentDraft.AdvancedActionLocation location) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        this.f_96541_.m_91152_(new TalentAdvancedActionListScreen(this, this, location, -1));
    }

    void openOfferSettings() {
        openOfferSettings(this);
    }

    /**
     * The no-argument form returns to this screen; other screens can pass their own return screen
     * while still editing this draft.
     */
    void openOfferSettings(Screen returnScreen) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        f_96541_.m_91152_(new TalentOfferScreen(this, returnScreen));
    }

    void openMetadataSettings() {
        openMetadataSettings(this);
    }

    void openMetadataSettings(Screen returnScreen) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        f_96541_.m_91152_(new TalentMetadataScreen(this, returnScreen));
    }

    void openRequirementsSettings() {
        openRequirementsSettings(this);
    }

    void openRequirementsSettings(Screen returnScreen) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        f_96541_.m_91152_(new TalentRequirementsScreen(this, returnScreen));
    }

    void openSynthesisSettings() {
        openSynthesisSettings(this);
    }

    void openSynthesisSettings(Screen returnScreen) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        f_96541_.m_91152_(new TalentSynthesisScreen(this, returnScreen));
    }

    void openTriggerSettings(Screen returnScreen) {
        openTriggerSettings(returnScreen, -1);
    }

    void openTriggerSettings(Screen returnScreen, int selectedTriggerRawIndex) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        // Triggers are edited on a separate draft rebuilt from a snapshot serialized with the
        // current name, so the shared draft only changes when applyTriggerDraft copies them back.
        var working = TalentDraft.parse(TalentDraft.parse(draft.snapshot()).toJson(nameValue));
        f_96541_.m_91152_(new TalentTriggerScreen(
                this,
                working,
                bootstrap,
                returnScreen,
                selectedTriggerRawIndex));
    }

    void openPresentationSettings() {
        openPresentationSettings(this);
    }

    void openPresentationSettings(Screen returnScreen) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        // The return screen comes first here, unlike the other sub-screens, and editing starts at
        // the ACQUIRE phase.
        f_96541_.m_91152_(new TalentPresentationTimelineScreen(
                returnScreen,
                this,
                TalentDraft.PresentationPhase.ACQUIRE));
    }

    void presentationApplied() {
        changed(Component.m_237115_("screen.talent_editor.presentation_updated").getString());
    }

    void openLifecycleSettings() {
        openLifecycleSettings(this);
    }

    void openLifecycleSettings(Screen returnScreen) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        f_96541_.m_91152_(new TalentLifecycleScreen(this, returnScreen));
    }

    void openAdvancedJsonSettings() {
        openRawJson();
    }

    void openAdvancedJsonSettings(Screen returnScreen) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        // The JSON handed over is built by currentTalentJson, so it includes the name as currently
        // typed.
        f_96541_.m_91152_(new TalentRawJsonScreen(returnScreen, this, currentTalentJson()));
    }

    private void openRawJson() {
        openAdvancedJsonSettings(this);
    }

    TalentDraft.LifecycleDraft lifecycle() {
        return draft.lifecycle();
    }

    void applyLifecycle(TalentDraft.LifecycleDraft lifecycle) {
        draft.updateLifecycle(lifecycle);
        changed(Component.m_237115_("screen.talent_editor.lifecycle.updated").getString());
    }

    void applyAdvancedJson(String json) {
        // Parsing happens before anything is replaced, so if parse throws, the shared draft and
        // the name stay as they were.
        var replacement = TalentDraft.parse(json);
        draft.replaceAllFrom(replacement);
        // The name is taken from the replacement, so the name field shows the JSON's name on the
        // next layout.
        nameValue = replacement.name();
        changed(Component.m_237115_("screen.talent_editor.advanced_json.updated").getString());
    }

    String currentTalentJson() {
        // Header fields are read first so the JSON carries the typed name even if no edit event
        // has run since.
        captureHeaderFields();
        return TalentDraft.parse(draft.snapshot()).toJson(nameValue);
    }

    void openTextSettings() {
        openTextSettings(this);
    }

    void openTextSettings(Screen returnScreen) {
        if (this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        // The name as currently typed is passed to the draft before the text screen opens.
        draft.prepareNameLiteral(nameValue);
        f_96541_.m_91152_(new TalentTextStyleScreen(this, returnScreen));
    }

    private void openReferences() {
        // The reference count uses the latest bootstrap, while the screen itself keeps the one it
        // was built with.
        var bootstrap = latestBootstrap(this.bootstrap);
        // References are only shown for definitions that already exist.
        if (!existing || this.f_96541_ == null) {
            return;
        }
        captureOverviewState();
        var id = ResourceLocation.m_135820_(idValue.strip());
        // An id that does not parse ends the call without switching screens or setting any status.
        if (id == null) {
            return;
        }
        int count = DefinitionReferenceScreen.inboundCount(bootstrap, DefinitionKind.TALENT, id);
        this.f_96541_.m_91152_(new DefinitionReferenceScreen(this, bootstrap, DefinitionKind.TALENT, id, count));
    }

    private void submit(boolean commit) {
        // Nothing is sent while an earlier submission is still waiting.
        if (submissionPending()) {
            return;
        }
        captureOverviewState();
        // captureOverviewState has just refreshed idValue from the field; an id that does not
        // parse or a blank name stops the call with a status message and sends nothing.
        var id = ResourceLocation.m_135820_(idValue.strip());
        if (id == null) {
            changed(Component.m_237115_("screen.talent_editor.form.invalid_id").getString());
            return;
        }
        if (nameValue.isBlank()) {
            changed(Component.m_237115_("screen.talent_editor.form.empty_name").getString());
            return;
        }
        // Earlier validation is cleared and a waiting status shown before the request is sent, so
        // no earlier result stays on screen.
        ClientEditorState.clearValidation();
        localStatus = Component.m_237115_("screen.talent_editor.result.waiting").getString();
        // The payload comes from a fresh parse of the snapshot serialized with the current name,
        // and commit tells validate from save.
        sendDefinition(
                baseRevision,
                id,
                TalentDraft.parse(draft.snapshot()).toJson(nameValue),
                commit);
    }

    /**
     * Every edit clears the validation result, since it no longer describes the current draft.
     */
    private void changed(String status) {
        ClientEditorState.clearValidation();
        localStatus = status;
    }

    private void captureHeaderFields() {
        // The widgets are null until the first layout, so the stored values are kept as they are
        // until then.
        if (idField != null) {
            idValue = idField.m_94155_();
        }
        if (nameField != null) {
            nameValue = nameField.m_94155_();
        }
    }

    private void captureOverviewState() {
        captureHeaderFields();
        if (overviewList != null) {
            // Scroll and selection are only read while the list exists; otherwise the previously
            // saved values stay.
            overviewScroll = overviewList.m_93517_();
            overviewSelectedKey = overviewList.selectedKey();
        }
    }

    private void returnHome() {
        // Leaving goes through leaveDefinition with leaveNow as the final step.
        leaveDefinition(this::leaveNow);
    }

    private void leaveNow() {
        if (this.f_96541_ == null) {
            return;
        }
        // On the tree path no screen is switched here; a flag is set and a new open is requested
        // instead.
        if (returnToTalentTree) {
            ClientEditorState.openTalentTreeOnNextBootstrap();
            EditorNetwork.requestOpen();
            return;
        }
        var latest = ClientEditorState.bootstrap();
        // The home screen gets the newest bootstrap if one is known, falling back to the one this
        // screen was built with.
        this.f_96541_.m_91152_(new EditorHomeScreen(latest == null ? bootstrap : latest));
    }

    @Override
    public void m_7379_() {
        // Closing the screen takes the same path as the Back button.
        returnHome();
    }

    private static String compact(double value) {
        // Whole numbers print without a decimal point, e.g. 3.0 gives 3.
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        // Other values are formatted to eight places and then lose trailing zeros and any trailing
        // point, e.g. 0.125 becomes 0.12500000 and then 0.125.
        return String.format(Locale.ROOT, "%.8f", value)
                .replaceFirst("0+$", "")
                .replaceFirst("\\.$", "");
    }

    private static String signed(double value) {
        // Zero and positive values get a plus sign, e.g. 0 gives +0; negative values keep their
        // own minus sign.
        return value >= 0.0D ? "+" + compact(value) : compact(value);
    }

    @Override
    protected String draftState() {
        // Combines the header field state with the draft snapshot, so a change to either one
        // changes the returned string.
        return fieldsState() + draft.snapshot();
    }

    @Override
    protected void saveDraft() {
        // Saving from the base class sends a committing submission.
        submit(true);
    }

    @Override
    protected void committed(ValidationResultPacket value) {
        // Later submissions are based on the server's active revision; the definition now counts
        // as existing, so its id field is locked.
        baseRevision = value.activeRevision();
        existing = true;
        idField.m_94186_(false);
    }
}

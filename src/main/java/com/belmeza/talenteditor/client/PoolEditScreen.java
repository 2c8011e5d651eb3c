/*
 * Form screen for creating, copying or editing a pool, built over a PoolDraft. The init hook lays
 * out the text fields and buttons, and the render override draws their labels using the same width
 * arithmetic, so the two must change together. Validate and save read the fields through readBase,
 * merge them into a copy of the draft as JSON, and send it with the revision the screen started
 * from. Advanced settings are written straight into the draft. Typed text is kept in fieldValues
 * by creation order, so rebuilding the widgets restores it.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.ValidationResultPacket;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class PoolEditScreen extends EditorDefinitionScreen {
    private final EditorBootstrap bootstrap;
    private final PoolDraft draft;
    /**
     * Set true after a successful commit, so a copied or new pool is handled as an existing one
     * from then on.
     */
    private boolean existing;
    /**
     * Revision the edit is based on; it is sent with each submission and replaced by the active
     * revision after a commit.
     */
    private long baseRevision;
    private String idValue;

    private EditBox idField;
    private EditBox nameField;
    private EditBox choicesField;
    private EditBox refreshesField;
    private EditBox maxOwnedField;
    private EditBox iconSizeField;
    private EditBox weightsField;
    private Button enabledButton;
    private boolean enabled;
    private String localStatus = "";
    /**
     * Text typed into each field, keyed by the order in which field() creates it.
     */
    private final Map<Integer, String> fieldValues = new HashMap<>();
    private int fieldIndex;

    private PoolEditScreen(EditorBootstrap bootstrap, PoolDraft draft, ResourceLocation id, boolean existing) {
        super(Component.m_237115_(existing ? "screen.talent_editor.pool.edit.title" : "screen.talent_editor.pool.create.title"));
        this.bootstrap = bootstrap;
        this.draft = draft;
        this.idValue = id.toString();
        this.existing = existing;
        // Taken at construction, so a later commit by someone else makes this screen's base
        // revision older than the active one.
        this.baseRevision = bootstrap.revision();
        this.enabled = draft.enabled();
    }

    public static PoolEditScreen createNew(EditorBootstrap bootstrap) {
        return new PoolEditScreen(bootstrap, PoolDraft.create(), new ResourceLocation("custom", "new_pool"), false);
    }

    public static PoolEditScreen editExisting(EditorBootstrap bootstrap, ResourceLocation id, String json) {
        return new PoolEditScreen(bootstrap, PoolDraft.parse(json), id, true);
    }

    static PoolEditScreen copyOf(EditorBootstrap bootstrap, ResourceLocation id, String json) {
        // Starts from the source pool's JSON but with existing false, so the id field stays
        // editable and the result is saved as a new pool.
        return new PoolEditScreen(bootstrap, PoolDraft.parse(json), id, false);
    }

    @Override
    protected void m_7856_() {
        // Reset before any field is created, so each rebuild hands out the same keys 0, 1, 2… and
        // restores typed text from fieldValues. Changing the order of field() calls would mix up
        // the restored values.
        fieldIndex = 0;
        int formWidth = Math.min(650, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;

        idField = field(x, 36, formWidth, idValue, 256);
        idField.m_94151_(value -> {
            idValue = value;
            ClientEditorState.clearValidation();
        });
        // Editing of the id follows existing; committed applies the same setting once the pool has
        // been saved.
        idField.m_94186_(!existing);

        nameField = field(x, 69, formWidth, draft.name(), 512);

        int gap = 6;
        // Four number fields share one row; for a 650-wide form each gets (650-18)/4 = 158, and
        // the icon-size field takes the remainder so rounding never leaves a gap.
        int numberWidth = (formWidth - gap * 3) / 4;
        choicesField = field(x, 103, numberWidth, Integer.toString(draft.choices()), 5);
        refreshesField = field(x + numberWidth + gap, 103, numberWidth, Integer.toString(draft.refreshes()), 5);
        maxOwnedField = field(x + (numberWidth + gap) * 2, 103, numberWidth,
            Integer.toString(draft.maxOwned()), 6);
        iconSizeField = field(x + (numberWidth + gap) * 3, 103,
            formWidth - (numberWidth + gap) * 3, Integer.toString(draft.iconSize()), 2);
        enabledButton = m_142416_(EditorWidgets.button(enabledLabel(), btn -> {
            enabled = !enabled;
            btn.m_93666_(enabledLabel());
            ClientEditorState.clearValidation();
        }).m_252987_(x, 131, (formWidth - gap) / 2, 20).m_253136_());
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.pool.advanced"),
                btn -> openAdvanced())
            .m_252987_(x + (formWidth - gap) / 2 + gap, 131,
                formWidth - (formWidth - gap) / 2 - gap, 20)
            .m_253136_());

        weightsField = field(x, 175, formWidth, formatWeights(draft.rarityWeights()), 4096);
        weightsField.m_257771_(Component.m_237115_("screen.talent_editor.pool.weights_hint"));

        int bottomY = this.f_96544_ - 28;
        int bottomGap = 6;
        // Four bottom buttons share the width, but each is at least 54 wide even on a narrow
        // screen.
        int bottomWidth = Math.max(54, (formWidth - bottomGap * 3) / 4);
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), btn -> returnList())
            .m_252987_(x, bottomY, bottomWidth, 20).m_253136_());
        // Counted once from idValue when the screen is built. The button's action below parses the
        // id from the field's current text instead.
        int referenceCount = DefinitionReferenceScreen.inboundCount(
            bootstrap, com.belmeza.talenteditor.domain.DefinitionKind.POOL,
            ResourceLocation.m_135820_(idValue));
        Button references = m_142416_(EditorWidgets.button(
                DefinitionReferenceScreen.buttonLabel(referenceCount), btn -> definitionActions(
                    bootstrap, ResourceLocation.m_135820_(idField.m_94155_().strip()), existing, this::openReferences))
            .m_252987_(x + bottomWidth + bottomGap, bottomY, bottomWidth, 20)
            .m_253136_());
        references.f_93623_ = true;
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.validate"), btn -> submit(false))
            .m_252987_(x + (bottomWidth + bottomGap) * 2, bottomY, bottomWidth, 20)
            .m_253136_());
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.save"),
                EditorTheme.Tone.PRIMARY, btn -> submit(true))
            .m_252987_(x + (bottomWidth + bottomGap) * 3, bottomY,
                formWidth - (bottomWidth + bottomGap) * 3, 20).m_253136_());
        watchDefinition(com.belmeza.talenteditor.domain.DefinitionKind.POOL);
    }

    private EditBox field(int x, int y, int width, String value, int maxLength) {
        EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maxLength);
        int key = fieldIndex++;
        // A saved value takes priority over the draft value, so text typed before a rebuild
        // survives it.
        field.m_94144_(fieldValues.getOrDefault(key, value));
        field.m_94151_(next -> {
            fieldValues.put(key, next);
            ClientEditorState.clearValidation();
        });
        m_142416_(field);
        return field;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Repeats the layout arithmetic of the init hook so the labels line up with the fields.
        int formWidth = Math.min(650, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int gap = 6;
        int numberWidth = (formWidth - gap * 3) / 4;
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        label(graphics, "screen.talent_editor.pool.id", x, 25);
        label(graphics, "screen.talent_editor.pool.name", x, 58);
        label(graphics, "screen.talent_editor.pool.choices", x, 92, numberWidth);
        label(graphics, "screen.talent_editor.pool.refreshes", x + numberWidth + gap, 92, numberWidth);
        label(graphics, "screen.talent_editor.pool.max_owned", x + (numberWidth + gap) * 2, 92, numberWidth);
        label(graphics, "screen.talent_editor.pool.icon_size", x + (numberWidth + gap) * 3, 92,
            formWidth - (numberWidth + gap) * 3);
        label(graphics, "screen.talent_editor.pool.weights", x, 164);
        graphics.m_280056_(this.f_96547_,
            this.f_96547_.m_92834_(Component.m_237115_("screen.talent_editor.pool.weights_help")
                .getString(), formWidth), x, 198, 0xFF9AAFC4, false);
        renderResult(graphics, x, formWidth);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_(key), x, y, 0xFF9AAFC4, false);
    }

    private void label(GuiGraphics graphics, String key, int x, int y, int maximumWidth) {
        String text = Component.m_237115_(key).getString();
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(text,
            Math.max(8, maximumWidth)), x, y, 0xFF9AAFC4, false);
    }

    private void renderResult(GuiGraphics graphics, int x, int formWidth) {
        renderSubmissionResult(graphics, x, formWidth, localStatus);
    }

    private Component enabledLabel() {
        return Component.m_237115_(enabled
            ? "screen.talent_editor.pool.enabled_yes" : "screen.talent_editor.pool.enabled_no");
    }

    private void submit(boolean commit) {
        // Ignores clicks while an earlier submission is still waiting, so one press cannot send
        // twice.
        if (submissionPending()) {
            return;
        }
        BaseValues values = readBase();
        // readBase has already set the error status through invalid.
        if (values == null) {
            return;
        }
        ClientEditorState.clearValidation();
        localStatus = Component.m_237115_("screen.talent_editor.result.waiting").getString();
        // Works on a copy made from the snapshot, so validate and save leave the screen's draft
        // unchanged.
        String json = PoolDraft.parse(draft.snapshot()).toJson(values.displayName(), enabled,
            values.choices(), values.refreshes(), values.maxOwned(), values.iconSize(),
            values.weights(), draft.advanced());
        sendDefinition(baseRevision, values.id(), json, commit);
    }

    private BaseValues readBase() {
        // The id is stripped first, so surrounding spaces do not make an otherwise valid id fail.
        ResourceLocation id = ResourceLocation.m_135820_(idField.m_94155_().strip());
        if (id == null) {
            invalid("screen.talent_editor.pool.invalid_id");
            return null;
        }
        String displayName = nameField.m_94155_().strip();
        if (displayName.isBlank()) {
            invalid("screen.talent_editor.form.empty_name");
            return null;
        }
        // Accepted ranges are inclusive: choices 1–5, refreshes 0–100, max owned 1–10000 and icon
        // size 8–64. For example, "7" in choices fails and shows invalid_choices.
        Integer choices = parseInteger(choicesField, 1, 5);
        if (choices == null) {
            invalid("screen.talent_editor.pool.invalid_choices");
            return null;
        }
        Integer refreshes = parseInteger(refreshesField, 0, 100);
        if (refreshes == null) {
            invalid("screen.talent_editor.pool.invalid_refreshes");
            return null;
        }
        Integer maxOwned = parseInteger(maxOwnedField, 1, 10_000);
        if (maxOwned == null) {
            invalid("screen.talent_editor.pool.invalid_max_owned");
            return null;
        }
        Integer iconSize = parseInteger(iconSizeField, 8, 64);
        if (iconSize == null) {
            invalid("screen.talent_editor.pool.invalid_icon_size");
            return null;
        }
        // parseWeights reports its own error, naming the offending entry.
        Map<ResourceLocation, Double> weights = parseWeights();
        if (weights == null) {
            return null;
        }
        return new BaseValues(id, displayName, choices, refreshes, maxOwned, iconSize, weights);
    }

    private void openAdvanced() {
        BaseValues values = readBase();
        if (values == null || this.f_96541_ == null) {
            return;
        }
        // Works on a copy made from the snapshot, so the screen's draft is not changed before the
        // advanced screen opens.
        PoolDraft.parse(draft.snapshot()).toJson(values.displayName(), enabled, values.choices(), values.refreshes(),
            values.maxOwned(), values.iconSize(), values.weights(), draft.advanced());
        this.f_96541_.m_91152_(new PoolAdvancedScreen(this, bootstrap));
    }

    private void openReferences() {
        EditorBootstrap bootstrap = latestBootstrap(this.bootstrap);
        // References are only shown for a pool that is already saved.
        if (!existing || this.f_96541_ == null) {
            return;
        }
        BaseValues values = readBase();
        if (values == null) {
            return;
        }
        PoolDraft.parse(draft.snapshot()).toJson(values.displayName(), enabled, values.choices(),
            values.refreshes(), values.maxOwned(), values.iconSize(), values.weights(), draft.advanced());
        int count = DefinitionReferenceScreen.inboundCount(bootstrap,
            com.belmeza.talenteditor.domain.DefinitionKind.POOL, values.id());
        this.f_96541_.m_91152_(new DefinitionReferenceScreen(this, bootstrap,
            com.belmeza.talenteditor.domain.DefinitionKind.POOL, values.id(), count));
    }

    PoolDraft.Advanced advanced() {
        return draft.advanced();
    }

    Map<ResourceLocation, Double> rarityWeights() {
        return draft.rarityWeights();
    }

    /**
     * Writes into the screen's own draft, so advanced values stay in place when the form is
     * rebuilt or later submitted.
     */
    void updateAdvanced(PoolDraft.Advanced advanced) {
        draft.updateAdvanced(advanced);
        ClientEditorState.clearValidation();
    }

    private Map<ResourceLocation, Double> parseWeights() {
        // Example: "common=10, rare=2.5" gives common→10.0 and rare→2.5 in that order. A repeated
        // rarity keeps the last weight, and an empty field gives an empty map.
        LinkedHashMap<ResourceLocation, Double> weights = new LinkedHashMap<>();
        String text = weightsField.m_94155_().strip();
        if (text.isBlank()) {
            return weights;
        }
        // Empty pieces, as in "a=1,,b=2" or a trailing comma, are skipped rather than rejected.
        for (String rawEntry : text.split(",")) {
            String entry = rawEntry.strip();
            if (entry.isBlank()) {
                continue;
            }
            int separator = entry.indexOf('=');
            // Rejects a missing '=', an empty name such as "=5", and an empty weight such as
            // "rare=".
            if (separator <= 0 || separator == entry.length() - 1) {
                invalid("screen.talent_editor.pool.invalid_weight_entry", entry);
                return null;
            }
            ResourceLocation rarity = ResourceLocation.m_135820_(entry.substring(0, separator).strip());
            double weight;
            try {
                weight = Double.parseDouble(entry.substring(separator + 1).strip());
            } catch (NumberFormatException ignored) {
                invalid("screen.talent_editor.pool.invalid_weight_entry", entry);
                return null;
            }
            // Weights must be finite and within 0 to 1e9 inclusive, so "NaN", "Infinity" and "-1"
            // are all rejected.
            if (rarity == null || !Double.isFinite(weight) || weight < 0 || weight > 1_000_000_000D) {
                invalid("screen.talent_editor.pool.invalid_weight_entry", entry);
                return null;
            }
            weights.put(rarity, weight);
        }
        return weights;
    }

    private void invalid(String key, Object... arguments) {
        // Clears any earlier validation result before setting the local message.
        ClientEditorState.clearValidation();
        localStatus = Component.m_237110_(key, arguments).getString();
    }

    private static Integer parseInteger(EditBox field, int minimum, int maximum) {
        try {
            int value = Integer.parseInt(field.m_94155_().strip());
            // Blank or non-numeric text and values outside the inclusive range all give null.
            return value < minimum || value > maximum ? null : value;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void returnList() {
        leaveDefinition(this::leaveNow);
    }

    private void leaveNow() {
        if (this.f_96541_ == null) {
            return;
        }
        EditorBootstrap latest = ClientEditorState.bootstrap();
        // Prefers the newest bootstrap held by ClientEditorState and falls back to the one this
        // screen was opened with.
        this.f_96541_.m_91152_(new PoolListScreen(latest == null ? bootstrap : latest));
    }

    @Override
    public void m_7379_() {
        returnList();
    }

    private static String formatWeights(Map<ResourceLocation, Double> weights) {
        // Joins entries as "id=weight" with ", " and gives "" for an empty map, the same form
        // parseWeights reads back.
        return weights.entrySet().stream()
            .map(entry -> entry.getKey() + "=" + compact(entry.getValue()))
            .reduce((left, right) -> left + ", " + right)
            .orElse("");
    }

    private static String compact(double value) {
        // Whole numbers drop the decimals: 10.0 gives "10". Other values use 8 decimals with
        // trailing zeros and a bare point trimmed, so 2.5 gives "2.5" and 0.123456789 gives
        // "0.12345679".
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.8f", value).replaceFirst("0+$", "").replaceFirst("\\.$", "");
    }

    private record BaseValues(
        ResourceLocation id, String displayName, int choices, int refreshes, int maxOwned,
        int iconSize, Map<ResourceLocation, Double> weights
    ) {}

    @Override
    protected String draftState() {
        // Combines the typed field text, the enabled flag and the draft JSON, so a change to any
        // of them changes the result.
        return fieldsState() + enabled + draft.snapshot();
    }

    @Override
    protected void saveDraft() {
        // Saving the draft is a full commit through the same checks as the save button.
        submit(true);
    }

    @Override
    protected void committed(ValidationResultPacket value) {
        // Later submissions build on the revision the commit produced, and the pool is now handled
        // as existing with its id locked.
        baseRevision = value.activeRevision();
        existing = true;
        idField.m_94186_(false);
    }
}

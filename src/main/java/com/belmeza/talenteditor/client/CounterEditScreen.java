/*
 * Edits one counter definition on the client and submits it either to be checked or to be saved.
 * The constructor copies a parsed CounterDraft into raw text fields and settings records. m_7856_
 * builds the widgets, and each widget's responder writes its field back and clears the earlier
 * validation result. The rule sub-screens read and replace the filter, amount, reset and metadata
 * settings through the package-private accessors. submit parses the text and checks its ranges,
 * then passes baseRevision, the id and JSON built from the draft to sendDefinition; committed then
 * marks the definition as existing at the new revision.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.ValidationResultPacket;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Form for creating or editing one counter definition. */
public final class CounterEditScreen extends EditorDefinitionScreen {
    /**
     * Allowed trigger events; list order is the index order shown in the event popup, and the
     * constructor replaces any draft event not in this list with "kill".
     */
    private static final List<String> EVENTS = List.of(
            "manual",
            "kill",
            "damage_dealt",
            "damage_taken",
            "item_use",
            "entity_interact",
            "move_distance",
            "play_time"
    );

    /**
     * Bootstrap captured when the screen opened; openReferences and leaveNow prefer a newer one
     * when available.
     */
    private final EditorBootstrap bootstrap;
    private final CounterDraft draft;
    /**
     * Id the definition was loaded or last committed under, used for reference counts even if the
     * id field is edited afterwards.
     */
    private ResourceLocation initialId;
    /**
     * True once the definition exists: it locks the id field and enables the references screen;
     * committed sets it after the first save.
     */
    private boolean existing;
    /**
     * Revision sent with every submission, taken from the bootstrap at construction and replaced
     * by the active revision after each commit.
     */
    private long baseRevision;
    private boolean enabled;
    /**
     * Raw text from the form, kept unparsed until submit so half-typed input survives rebuilds of
     * the widgets.
     */
    private String idValue;
    private String nameValue;
    private String eventValue;
    private String incrementValue;
    private String maximumValue;
    private String cooldownValue;
    private String intervalValue;
    private String requiredTalentsValue;
    private String requiredModsValue;
    /**
     * Settings records replaced wholesale by the rule sub-screens through the update methods
     * below.
     */
    private CounterDraft.Filters filters;
    private CounterDraft.AmountSettings amountSettings;
    private CounterDraft.ResetSettings resetSettings;
    private CounterDraft.MetadataSettings metadataSettings;

    private EditBox idField;
    private EditBox nameField;
    private Button eventButton;

    /**
     * Message passed to renderSubmissionResult; empty until submit sets either a waiting text or a
     * local validation error.
     */
    private String localStatus = "";
    /**
     * Shared popup used for both the event choice and the rules menu; the input overrides give it
     * first claim on every event.
     */
    private final EditorOptionPopup options = new EditorOptionPopup();

    private CounterEditScreen(
            EditorBootstrap bootstrap,
            CounterDraft draft,
            ResourceLocation id,
            boolean existing
    ) {
        // The title key depends on existing, so createNew and copyOf show the create title and
        // editExisting shows the edit title.
        super(Component.m_237115_(existing
                ? "screen.talent_editor.counter.edit.title"
                : "screen.talent_editor.counter.create.title"));
        this.bootstrap = bootstrap;
        this.draft = draft;
        this.initialId = id;
        this.existing = existing;
        this.baseRevision = bootstrap.revision();
        this.enabled = draft.enabled();
        this.idValue = id.toString();
        this.nameValue = draft.name();
        // An unknown or missing event falls back to "kill", so eventValue is always a member of
        // EVENTS.
        this.eventValue = EVENTS.contains(draft.event()) ? draft.event() : "kill";
        this.incrementValue = Long.toString(draft.increment());
        this.maximumValue = Long.toString(draft.maximum());
        this.cooldownValue = Integer.toString(draft.cooldownTicks());
        this.intervalValue = Integer.toString(draft.intervalTicks());
        this.requiredTalentsValue = joinIds(draft.requiredTalents());
        this.requiredModsValue = String.join(", ", draft.requiredMods());
        this.filters = draft.filters();
        this.amountSettings = draft.amountSettings();
        this.resetSettings = draft.resetSettings();
        this.metadataSettings = draft.metadataSettings();
    }

    public static CounterEditScreen createNew(EditorBootstrap bootstrap) {
        return new CounterEditScreen(
                bootstrap,
                CounterDraft.create(),
                new ResourceLocation("custom", "new_counter"),
                false
        );
    }

    /**
     * Parses stored JSON and opens it as an existing definition, so the id field is locked and
     * references are available.
     */
    public static CounterEditScreen editExisting(
            EditorBootstrap bootstrap,
            ResourceLocation id,
            String json
    ) {
        return new CounterEditScreen(bootstrap, CounterDraft.parse(json), id, true);
    }

    /**
     * Same parse as editExisting but with existing false, so the copy gets an unlocked id field
     * and is submitted as a new definition.
     */
    static CounterEditScreen copyOf(
            EditorBootstrap bootstrap,
            ResourceLocation id,
            String json
    ) {
        return new CounterEditScreen(bootstrap, CounterDraft.parse(json), id, false);
    }

    @Override
    protected void m_7856_() {
        // Form is at most 700 wide with 16 on each side; for example f_96543_ = 500 gives
        // formWidth 468 and x 16.
        int formWidth = Math.min(700, f_96543_ - 32);
        int x = (f_96543_ - formWidth) / 2;

        // Each field is seeded from its stored string, so rebuilding the widgets keeps the user's
        // text.
        idField = field(x, 32, formWidth, idValue, 256, value -> idValue = value);
        idField.m_94186_(!existing);
        nameField = field(x, 59, formWidth, nameValue, 512, value -> nameValue = value);

        // Splits the row between the event and enabled buttons with a 6 gap; at width 468, half =
        // 231 and the enabled button starts at x + 237 with width 231.
        int half = (formWidth - 6) / 2;
        eventButton = m_142416_(EditorWidgets.button(
                eventLabel(),
                button -> chooseEvent()
        ).m_252987_(x, 86, half, 20).m_253136_());

        // Toggling enabled relabels the button in place and clears validation, the same way the
        // text responders do.
        m_142416_(EditorWidgets.button(enabledLabel(), button -> {
            enabled = !enabled;
            button.m_93666_(enabledLabel());
            ClientEditorState.clearValidation();
        }).m_252987_(x + half + 6, 86, formWidth - half - 6, 20).m_253136_());

        int gap = 5;
        // Four columns with 5 gaps between them; at width 468, part = 113, and the last field
        // takes 468 - 354 = 114 so rounding leftovers go to it.
        int part = (formWidth - gap * 3) / 4;
        field(x, 119, part, incrementValue, 18, value -> incrementValue = value);
        field(x + part + gap, 119, part, maximumValue, 18, value -> maximumValue = value);
        field(x + (part + gap) * 2, 119, part, cooldownValue, 10, value -> cooldownValue = value);
        field(
                x + (part + gap) * 3,
                119,
                formWidth - (part + gap) * 3,
                intervalValue,
                10,
                value -> intervalValue = value
        );

        field(x, 151, formWidth, requiredTalentsValue, 4096, value -> requiredTalentsValue = value);
        field(x, 183, formWidth, requiredModsValue, 2048, value -> requiredModsValue = value);

        int bottom = f_96544_ - 28;
        int buttonGap = 5;
        // Five bottom buttons; at width 468, buttonWidth = 89 and the save button gets the
        // remainder, 468 - 376 = 92.
        int buttonWidth = (formWidth - buttonGap * 4) / 5;
        m_142416_(EditorWidgets.button(
                Component.m_237115_("gui.back"),
                button -> returnList()
        ).m_252987_(x, bottom, buttonWidth, 20).m_253136_());
        // The reference count on the button label is computed once per layout, for initialId and
        // the bootstrap captured at construction.
        int referenceCount = DefinitionReferenceScreen.inboundCount(
                bootstrap,
                DefinitionKind.COUNTER,
                initialId
        );
        // The action reads the id field text at click time, while openReferences itself still uses
        // initialId and does nothing unless the definition exists.
        Button references = m_142416_(EditorWidgets.button(
                DefinitionReferenceScreen.buttonLabel(referenceCount),
                button -> definitionActions(
                        bootstrap,
                        ResourceLocation.m_135820_(idField.m_94155_().strip()),
                        existing,
                        this::openReferences
                )
        ).m_252987_(x + buttonWidth + buttonGap, bottom, buttonWidth, 20).m_253136_());
        references.f_93623_ = true;
        m_142416_(EditorWidgets.button(
                EditorDefinitionScreen.tr("counter_rules"),
                button -> options.open(
                        EditorDefinitionScreen.tr("counter_rules"),
                        List.of(
                                Component.m_237115_("screen.talent_editor.counter.filters"),
                                Component.m_237115_("screen.talent_editor.counter.amount"),
                                Component.m_237115_("screen.talent_editor.counter.reset"),
                                Component.m_237115_("screen.talent_editor.counter.metadata")
                        ),
                        0,
                        choice -> {
                            // Choice indices follow the option list above; default covers index 3
                            // and any other value, so metadata is the fallback.
                            switch (choice) {
                                case 0 -> openFilters();
                                case 1 -> openAmount();
                                case 2 -> openReset();
                                default -> openMetadata();
                            }
                        },
                        f_96544_
                )
        ).m_252987_(x + (buttonWidth + buttonGap) * 2, bottom, buttonWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.validate"),
                button -> submit(false)
        ).m_252987_(x + (buttonWidth + buttonGap) * 3, bottom, buttonWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.save"),
                EditorTheme.Tone.PRIMARY,
                button -> submit(true)
        ).m_252987_(
                x + (buttonWidth + buttonGap) * 4,
                bottom,
                formWidth - (buttonWidth + buttonGap) * 4,
                20
        ).m_253136_());
        // Called after all widgets are added, with this screen's definition kind.
        watchDefinition(DefinitionKind.COUNTER);
    }

    /**
     * Shared builder for the text inputs: each edit is written back through responder and then
     * clears the earlier validation result, so no stale result stays on screen after any change.
     */
    private EditBox field(
            int x,
            int y,
            int width,
            String value,
            int maxLength,
            Consumer<String> responder
    ) {
        EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maxLength);
        field.m_94144_(value);
        field.m_94151_(next -> {
            responder.accept(next);
            ClientEditorState.clearValidation();
        });
        m_142416_(field);
        return field;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before the widgets, and the popup is drawn last at the end of
        // this method, so it sits on top of everything.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Repeats the column math from m_7856_ so the labels line up with the fields; change both
        // places together.
        int formWidth = Math.min(700, f_96543_ - 32);
        int x = (f_96543_ - formWidth) / 2;
        int gap = 5;
        int part = (formWidth - gap * 3) / 4;
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        label(graphics, "screen.talent_editor.counter.id", x, 21);
        label(graphics, "screen.talent_editor.counter.name", x, 48);
        label(graphics, "screen.talent_editor.counter.increment", x, 108);
        label(graphics, "screen.talent_editor.counter.maximum", x + part + gap, 108);
        label(graphics, "screen.talent_editor.counter.cooldown", x + (part + gap) * 2, 108);
        label(graphics, "screen.talent_editor.counter.interval", x + (part + gap) * 3, 108);
        label(graphics, "screen.talent_editor.counter.required_talents", x, 140);
        label(graphics, "screen.talent_editor.counter.required_mods", x, 172);
        // The amount and reset summaries are drawn only when f_96544_ is at least 280; the bottom
        // buttons sit at f_96544_ - 28.
        if (f_96544_ >= 280) {
            graphics.m_280614_(
                    f_96547_,
                    Component.m_237110_(
                            "screen.talent_editor.counter.amount_summary",
                            Component.m_237115_(
                                    "screen.talent_editor.counter.amount_mode."
                                            + amountSettings.mode()
                            ),
                            compact(amountSettings.scale()),
                            Component.m_237115_(
                                    "screen.talent_editor.counter.rounding."
                                            + amountSettings.rounding()
                            ),
                            amountSettings.minimumIncrement()
                    ),
                    x,
                    215,
                    0xFF9AAFC4,
                    false
            );
            graphics.m_280614_(
                    f_96547_,
                    Component.m_237110_(
                            "screen.talent_editor.counter.reset_summary",
                            yesNo(resetSettings.onLogin()),
                            yesNo(resetSettings.onDeath()),
                            resetSettings.intervalTicks()
                    ),
                    x,
                    226,
                    0xFF9AAFC4,
                    false
            );
        }
        renderResult(graphics, x, formWidth);
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the popup handles a click it consumes it, so widgets underneath don't react.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(
            double mouseX,
            double mouseY,
            double delta
    ) {
        if (options.mouseScrolled(delta, f_96544_)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, typed characters are reported as handled and never reach the
        // text fields.
        return options.isOpen()
                || super.m_5534_(codePoint, modifiers);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(
                f_96547_,
                Component.m_237115_(key),
                x,
                y,
                0xFF9AAFC4,
                false
        );
    }

    private void renderResult(GuiGraphics graphics, int x, int formWidth) {
        renderSubmissionResult(graphics, x, formWidth, localStatus);
    }

    /**
     * Preselects the current event; Math.max guards the -1 that indexOf would return if eventValue
     * were ever outside EVENTS.
     */
    private void chooseEvent() {
        options.open(
                Component.m_237115_("screen.talent_editor.option.choose"),
                EVENTS.stream()
                        .map(value -> (Component) Component.m_237115_(
                                "screen.talent_editor.counter.event." + value
                        ))
                        .toList(),
                Math.max(0, EVENTS.indexOf(eventValue)),
                index -> {
                    // The chosen index maps back through EVENTS, and the button label is refreshed
                    // because the label is built only when the widget is made.
                    eventValue = EVENTS.get(index);
                    eventButton.m_93666_(eventLabel());
                    ClientEditorState.clearValidation();
                },
                f_96544_
        );
    }

    private Component eventLabel() {
        return Component.m_237110_(
                "screen.talent_editor.counter.event",
                Component.m_237115_("screen.talent_editor.counter.event." + eventValue)
        );
    }

    private Component enabledLabel() {
        return Component.m_237115_(enabled
                ? "screen.talent_editor.counter.enabled_yes"
                : "screen.talent_editor.counter.enabled_no");
    }

    /**
     * Checks run in a fixed order (pending submission, id, name, numbers, talents, mods); the
     * first failure sets localStatus and nothing is sent.
     */
    private void submit(boolean commit) {
        // Ignores repeated clicks while an earlier submission still awaits its result.
        if (submissionPending()) {
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(idValue.strip());
        if (id == null) {
            invalid("screen.talent_editor.counter.invalid_id");
            return;
        }
        if (nameValue.strip().isBlank()) {
            invalid("screen.talent_editor.form.empty_name");
            return;
        }
        // The parse helpers return -1 for non-numeric or out-of-range text; for example "0" as
        // increment is below its minimum of 1 and becomes -1. The negative check below catches
        // every such case, since all minimums are 0 or more.
        long increment = parseLong(incrementValue, 1L, 1_000_000_000_000L);
        long maximum = parseLong(maximumValue, 1L, 1_000_000_000_000L);
        int cooldown = parseInt(cooldownValue, 0, 1_200_000);
        int interval = parseInt(intervalValue, 1, 1_200_000);
        if (increment < 0L || maximum < 0L
                || cooldown < 0 || interval < 0) {
            invalid("screen.talent_editor.counter.invalid_numbers");
            return;
        }
        List<ResourceLocation> requiredTalents = parseIds(requiredTalentsValue);
        if (requiredTalents == null) {
            invalid("screen.talent_editor.counter.invalid_talents");
            return;
        }
        List<String> requiredMods = parseMods(requiredModsValue);
        if (requiredMods == null) {
            invalid("screen.talent_editor.counter.invalid_mods");
            return;
        }
        ClientEditorState.clearValidation();
        localStatus = Component.m_237115_(
                "screen.talent_editor.result.waiting"
        ).getString();
        // The JSON is built from a copy reparsed from the draft snapshot, with this form's values
        // passed in; amountSettings is not an argument, so it reaches the JSON only through the
        // draft.
        sendDefinition(
                baseRevision,
                id,
                CounterDraft.parse(draft.snapshot()).toJson(
                        nameValue.strip(),
                        enabled,
                        eventValue,
                        increment,
                        maximum,
                        cooldown,
                        interval,
                        resetSettings,
                        metadataSettings,
                        requiredMods,
                        requiredTalents,
                        filters
                ),
                commit
        );
    }

    /**
     * Clears the earlier server result before showing the local error, so only one message is
     * visible.
     */
    private void invalid(String key) {
        ClientEditorState.clearValidation();
        localStatus = Component.m_237115_(key).getString();
    }

    CounterDraft.Filters filters() {
        return filters;
    }

    EditorBootstrap bootstrap() {
        return bootstrap;
    }

    void updateFilters(CounterDraft.Filters filters) {
        this.filters = filters;
        ClientEditorState.clearValidation();
    }

    CounterDraft.AmountSettings amountSettings() {
        return amountSettings;
    }

    /**
     * Unlike the other setters, this one also pushes the value into the draft, because submit
     * takes the amount settings from the draft snapshot.
     */
    void updateAmountSettings(CounterDraft.AmountSettings amountSettings) {
        this.amountSettings = amountSettings;
        draft.updateAmountSettings(amountSettings);
        ClientEditorState.clearValidation();
    }

    CounterDraft.ResetSettings resetSettings() {
        return resetSettings;
    }

    void updateResetSettings(CounterDraft.ResetSettings resetSettings) {
        this.resetSettings = resetSettings;
        ClientEditorState.clearValidation();
    }

    CounterDraft.MetadataSettings metadataSettings() {
        return metadataSettings;
    }

    void updateMetadataSettings(
            CounterDraft.MetadataSettings metadataSettings
    ) {
        this.metadataSettings = metadataSettings;
        ClientEditorState.clearValidation();
    }

    /**
     * The sub-screens receive this screen so they can read and update its settings; each open is
     * skipped when f_96541_ is null.
     */
    private void openFilters() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new CounterFilterScreen(this));
        }
    }

    private void openAmount() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new CounterAmountScreen(this));
        }
    }

    private void openReset() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new CounterResetScreen(this));
        }
    }

    private void openMetadata() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new CounterMetadataScreen(this));
        }
    }

    /**
     * Uses the latest available bootstrap so the count is current, unlike the one on the button
     * label from layout time.
     */
    private void openReferences() {
        EditorBootstrap bootstrap = latestBootstrap(this.bootstrap);
        if (!existing || f_96541_ == null) {
            return;
        }
        int count = DefinitionReferenceScreen.inboundCount(
                bootstrap,
                DefinitionKind.COUNTER,
                initialId
        );
        f_96541_.m_91152_(new DefinitionReferenceScreen(
                this,
                bootstrap,
                DefinitionKind.COUNTER,
                initialId,
                count
        ));
    }

    /**
     * Leaving goes through leaveDefinition with leaveNow as the callback, and the override below
     * uses the same path.
     */
    private void returnList() {
        leaveDefinition(this::leaveNow);
    }

    private void leaveNow() {
        if (f_96541_ == null) {
            return;
        }
        // Prefers the current client bootstrap over the one captured at construction, so the list
        // reflects later changes.
        EditorBootstrap latest = ClientEditorState.bootstrap();
        f_96541_.m_91152_(new CounterListScreen(latest == null ? bootstrap : latest));
    }

    @Override
    public void m_7379_() {
        returnList();
    }

    /**
     * Returns an empty list for blank input and null for an invalid entry. An entry is invalid if
     * it is blank, unparsable, missing an explicit ":", or repeated; for example "a:b, a:b" or
     * "a:b,," give null. Order of first appearance is kept.
     */
    static List<ResourceLocation> parseIds(String value) {
        LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
        if (value.isBlank()) {
            return List.of();
        }
        for (String part : value.split(",")) {
            String raw = part.strip();
            ResourceLocation id = ResourceLocation.m_135820_(raw);
            if (raw.isBlank() || id == null || !raw.contains(":") || !ids.add(id)) {
                return null;
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Inverse of parseIds for display: ids joined with ", ", which parseIds strips again.
     */
    static String joinIds(List<ResourceLocation> values) {
        return String.join(", ", values.stream().map(ResourceLocation::toString).toList());
    }

    /**
     * Lowercases each entry, then requires a letter followed by 1 to 63 of [a-z0-9_-], so names
     * are 2 to 64 characters long. Duplicates are found after lowercasing, so "Foo, foo" gives
     * null.
     */
    private static List<String> parseMods(String value) {
        ArrayList<String> mods = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (value.isBlank()) {
            return List.of();
        }
        for (String part : value.split(",")) {
            String mod = part.strip().toLowerCase(Locale.ROOT);
            if (!mod.matches("[a-z][a-z0-9_-]{1,63}") || !seen.add(mod)) {
                return null;
            }
            mods.add(mod);
        }
        return List.copyOf(mods);
    }

    /**
     * Returns -1 as the failure marker, so callers must pass a min of 0 or more for -1 to be
     * unambiguous.
     */
    private static long parseLong(String value, long min, long max) {
        try {
            long parsed = Long.parseLong(value.strip());
            return parsed < min || parsed > max ? -1L : parsed;
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    private static int parseInt(String value, int min, int max) {
        try {
            int parsed = Integer.parseInt(value.strip());
            return parsed < min || parsed > max ? -1 : parsed;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Whole numbers lose their decimal part, such as 2.0 to "2". Other values are printed to six
     * places and trailing zeros and any trailing dot are stripped, such as 1.5 to "1.500000" to
     * "1.5".
     */
    private static String compact(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.6f", value)
                .replaceFirst("0+$", "")
                .replaceFirst("\\.$", "");
    }

    private static Component yesNo(boolean value) {
        return Component.m_237115_(value ? "options.on" : "options.off");
    }

    @Override
    protected String draftState() {
        // Combines fieldsState with every non-text value and the draft snapshot, so any change to
        // one of them changes the string.
        return fieldsState() + enabled + eventValue + filters + amountSettings
                + resetSettings + metadataSettings + draft.snapshot();
    }

    @Override
    protected void saveDraft() {
        // Saving from the base class uses the same path as the save button, including every local
        // check.
        submit(true);
    }

    @Override
    protected void committed(ValidationResultPacket value) {
        // After a commit, later submissions build on the active revision, and the current id
        // becomes the definition's id.
        baseRevision = value.activeRevision();
        initialId = ResourceLocation.m_135820_(idField.m_94155_().strip());
        existing = true;
        // The id field is locked because the definition now exists under that id.
        idField.m_94186_(false);
    }
}

/*
 * Edits a single use action of a configured item through a draft whose type decides which widgets
 * are shown: effect fields, sound fields or message text fields. m_7856_ builds every widget,
 * loadDraft fills them from the draft, and updateWidgets sets their state and labels after each
 * change. All toggles and indices live in fields, so a rebuild keeps them. Message text has a main
 * part and a subtitle part that share one set of text widgets, so flushPart must copy the widgets
 * back into mainText or subtitleText before partIndex changes. apply validates the fields for the
 * current type, builds a new draft, hands it to parent.replaceSelected and goes back to the parent
 * screen.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Editor for one configured-item use action. */
public final class ConfiguredItemUseActionScreen extends EditorScreen {
    /**
     * soundSourceIndex indexes this list, and apply stores the chosen string in the draft. Index
     * 0, "master", is the fallback when the draft's source is not in the list.
     */
    private static final List<String> SOUND_SOURCES = List.of("master", "music", "records", "weather",
            "blocks", "hostile", "neutral", "players", "ambient", "voice");
    /**
     * "title" is the only mode that sets f_93623_ on the part and subtitle buttons and shows the
     * fade timing fields. Index 0, "chat", is the fallback for an unknown mode.
     */
    private static final List<String> MESSAGE_MODES = List.of("chat", "action_bar", "title");

    private final ConfiguredItemUseScreen parent;
    private final EditorBootstrap bootstrap;
    /**
     * Not final: selectType replaces it with the defaults of a new type, and apply replaces it
     * with the validated result.
     */
    private ConfiguredItemDraft.UseActionDraft draft;
    private int soundSourceIndex;
    private int messageModeIndex;
    /**
     * 0 selects mainText and 1 selects subtitleText for the shared literal, translation, color,
     * bold and italic widgets.
     */
    private int partIndex;
    /**
     * The toggle flags are kept here rather than read from the widgets, so updateWidgets,
     * flushPart and apply all use the same values.
     */
    private boolean ambient;
    private boolean particles;
    private boolean icon;
    private boolean subtitleEnabled;
    private boolean bold;
    private boolean italic;
    /**
     * Both parts start as empty literals so that loadPart has a value to read before a message
     * draft is loaded.
     */
    private LocalizedTextDraft mainText;
    private LocalizedTextDraft subtitleText;

    private Button typeButton;
    private EditBox resourceField;
    private Button chooseResourceButton;
    private EditBox durationField;
    private EditBox amplifierField;
    private Button ambientButton;
    private Button particlesButton;
    private Button iconButton;
    private Button soundSourceButton;
    private EditBox volumeField;
    private EditBox pitchField;
    private Button messageModeButton;
    private Button partButton;
    private Button subtitleButton;
    private EditBox literalField;
    private EditBox translationField;
    private EditBox colorField;
    private Button boldButton;
    private Button italicButton;
    private EditBox fadeInField;
    private EditBox stayField;
    private EditBox fadeOutField;
    /**
     * Popup used for list choices. It is drawn after everything else in m_88315_, and each input
     * handler offers the event to it first.
     */
    private final EditorOptionPopup options = new EditorOptionPopup();
    /**
     * Error text shown above the panel. invalid sets it; loadDraft and every edit in any text
     * field clear it.
     */
    private String status = "";

    ConfiguredItemUseActionScreen(ConfiguredItemUseScreen parent, EditorBootstrap bootstrap,
            ConfiguredItemDraft.UseActionDraft draft) {
        super(Component.m_237115_("screen.talent_editor.configured_item.use.action.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.draft = draft;
        mainText = LocalizedTextDraft.literal("");
        subtitleText = LocalizedTextDraft.literal("");
    }

    @Override
    protected void m_7856_() {
        // A null typeButton marks the first build. On a rebuild the old fields are captured so
        // their typed text, which may not have been validated into the draft yet, carries over to
        // the new fields.
        EditBox[] previous = typeButton == null ? null : textFields();
        // Width is capped at 680 and leaves at least 16 on each side. For example, f_96543_ = 500
        // gives width 468, x 16, half (468-6)/2 = 231 and third (468-12)/3 = 152.
        int width = Math.min(680, f_96543_ - 32);
        int x = (f_96543_ - width) / 2;
        int gap = 6;
        int half = (width - gap) / 2;
        int third = (width - gap * 2) / 3;
        // Different action types share rows: y 84 holds duration/amplifier, the sound source
        // button, and the part/subtitle buttons. updateWidgets leaves only the current type's
        // group with f_93624_ set.
        typeButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> chooseType()).m_252987_(x, 32, width, 20).m_253136_());
        // The field stops 92 short of the right edge, leaving room for the 86-wide choose button
        // plus a 6 gap.
        resourceField = field(x, 58, width - 92, 256);
        chooseResourceButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.use.action.choose"),
                button -> chooseResource()).m_252987_(x + width - 86, 58, 86, 20).m_253136_());
        durationField = field(x, 84, half, 8);
        amplifierField = field(x + half + gap, 84, width - half - gap, 3);
        ambientButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> { ambient = !ambient; updateWidgets(); }).m_252987_(x, 110, third, 20).m_253136_());
        particlesButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> { particles = !particles; updateWidgets(); }).m_252987_(x + third + gap, 110, third, 20).m_253136_());
        iconButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> { icon = !icon; updateWidgets(); }).m_252987_(x + (third + gap) * 2, 110, width - (third + gap) * 2, 20).m_253136_());
        soundSourceButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> chooseSoundSource()).m_252987_(x, 84, width, 20).m_253136_());
        volumeField = field(x, 110, half, 16);
        pitchField = field(x + half + gap, 110, width - half - gap, 16);
        messageModeButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> chooseMessageMode()).m_252987_(x, 58, width, 20).m_253136_());
        partButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> cyclePart()).m_252987_(x, 84, half, 20).m_253136_());
        subtitleButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> toggleSubtitle()).m_252987_(x + half + gap, 84, width - half - gap, 20).m_253136_());
        literalField = field(x, 110, width, 1024);
        literalField.m_257771_(Component.m_237115_("screen.talent_editor.multiline_hint"));
        translationField = field(x, 136, width, 1024);
        colorField = field(x, 162, third, 9);
        colorField.m_257771_(Component.m_237115_("screen.talent_editor.text.color_hint"));
        boldButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
            bold = !bold;
            updateWidgets();
        }).m_252987_(x + third + gap, 162, third, 20).m_253136_());
        italicButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
            italic = !italic;
            updateWidgets();
        }).m_252987_(x + (third + gap) * 2, 162, width - (third + gap) * 2, 20).m_253136_());
        fadeInField = field(x, 188, third, 8);
        stayField = field(x + third + gap, 188, third, 8);
        fadeOutField = field(x + (third + gap) * 2, 188, width - (third + gap) * 2, 8);
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"),
                button -> returnParent()).m_252987_(x, f_96544_ - 28, half, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.configured_item.use.action.apply"),
                button -> apply()).m_252987_(x + half + gap, f_96544_ - 28, width - half - gap, 20).m_253136_());
        // The first build takes its values from the draft. Later builds copy the text from the old
        // fields instead, so unsaved edits are not lost.
        if (previous == null) {
            loadDraft();
            return;
        }
        // This relies on textFields returning the same order on every call, so each old field's
        // text goes to its new counterpart.
        EditBox[] current = textFields();
        for (int i = 0; i < current.length; i++) {
            current[i].m_94144_(previous[i].m_94155_());
        }
        updateWidgets();
    }

    /**
     * This array must list every EditBox in a fixed order. A field added to the screen but left
     * out here would lose its text on a rebuild.
     */
    private EditBox[] textFields() {
        return new EditBox[] {resourceField, durationField, amplifierField, volumeField, pitchField,
                literalField, translationField, colorField, fadeInField, stayField, fadeOutField};
    }

    /**
     * Every field is 20 high. Its change callback clears status, so an old error disappears as
     * soon as the user edits anything.
     */
    private EditBox field(int x, int y, int width, int maxLength) {
        EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maxLength);
        field.m_94151_(ignored -> status = "");
        return m_142416_(field);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int width = Math.min(680, f_96543_ - 32);
        int x = (f_96543_ - width) / 2;
        // The panel is 183 high, or f_96544_ - 64 if that is smaller.
        EditorTheme.panel(graphics, x - 7, 27, width + 14, Math.min(183, f_96544_ - 64));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        // Labels sit 10 above their rows. Labels in the second column use x + (width - 6) / 2 + 6,
        // which is the same x + half + gap used in m_7856_.
        switch (draft.type()) {
            case ADD_EFFECT -> {
                label(graphics, "effect", x, 48);
                label(graphics, "duration", x, 74);
                label(graphics, "amplifier", x + (width - 6) / 2 + 6, 74);
            }
            case REMOVE_EFFECT -> label(graphics, "effect", x, 48);
            case PLAY_SOUND -> {
                label(graphics, "sound", x, 48);
                label(graphics, "volume", x, 100);
                label(graphics, "pitch", x + (width - 6) / 2 + 6, 100);
            }
            case SHOW_MESSAGE -> {
                label(graphics, "literal", x, 100);
                label(graphics, "translation", x, 126);
                label(graphics, "color_style", x, 152);
                // The timing label appears only in title mode, matching when the fade fields are
                // shown.
                if (MESSAGE_MODES.get(messageModeIndex).equals("title")) {
                    label(graphics, "title_times", x, 178);
                }
            }
        }
        if (!status.isBlank()) {
            // The status is trimmed to the panel width and drawn in red at y 20, above the panel.
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, width), x, 20, 0xfff09b9b, false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the popup handles a click, the widgets underneath get nothing.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        if (options.mouseScrolled(scrollDelta, f_96544_)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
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
        // While the popup is open, typed characters are swallowed so the text fields behind it
        // don't change.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void label(GuiGraphics graphics, String suffix, int x, int y) {
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.configured_item.use.action." + suffix),
                x, y, 0xff9aafc4, false);
    }

    /**
     * Only the values that belong to the draft's type are copied. Fields of the other types keep
     * their old text until that type is chosen. The else branch handles message drafts.
     */
    private void loadDraft() {
        if (draft.type() == ConfiguredItemDraft.UseActionType.ADD_EFFECT
                || draft.type() == ConfiguredItemDraft.UseActionType.REMOVE_EFFECT) {
            resourceField.m_94144_(draft.effect().toString());
            durationField.m_94144_(Integer.toString(draft.durationTicks()));
            amplifierField.m_94144_(Integer.toString(draft.amplifier()));
            ambient = draft.ambient();
            particles = draft.showParticles();
            icon = draft.showIcon();
        } else if (draft.type() == ConfiguredItemDraft.UseActionType.PLAY_SOUND) {
            resourceField.m_94144_(draft.sound().toString());
            // indexOf returns -1 for an unknown name; Math.max clamps that to 0.
            soundSourceIndex = Math.max(0, SOUND_SOURCES.indexOf(draft.soundSource()));
            volumeField.m_94144_(Double.toString(draft.volume()));
            pitchField.m_94144_(Double.toString(draft.pitch()));
        } else {
            messageModeIndex = Math.max(0, MESSAGE_MODES.indexOf(draft.messageMode()));
            mainText = draft.text();
            subtitleEnabled = draft.subtitleEnabled();
            subtitleText = draft.subtitle();
            fadeInField.m_94144_(Integer.toString(draft.fadeInTicks()));
            stayField.m_94144_(Integer.toString(draft.stayTicks()));
            fadeOutField.m_94144_(Integer.toString(draft.fadeOutTicks()));
            // Loading always starts on the main part, whatever part was selected before.
            partIndex = 0;
            loadPart();
        }
        status = "";
        updateWidgets();
    }

    private void loadPart() {
        // The literal is escaped by EditorTextEscapes so multi-line text fits in a one-line field.
        // An absent color becomes an empty field.
        LocalizedTextDraft text = partIndex == 0 ? mainText : subtitleText;
        literalField.m_94144_(EditorTextEscapes.encodeMultiline(text.literal()));
        translationField.m_94144_(text.translation());
        colorField.m_94144_(text.color().map(RarityDraft::formatColor).orElse(""));
        bold = text.bold();
        italic = text.italic();
    }

    /**
     * This returns true without saving when the action is not a message, or when the subtitle part
     * is selected but turned off, since those widgets are inactive then. On failure it sets status
     * and leaves mainText and subtitleText unchanged.
     */
    private boolean flushPart() {
        if (draft.type() != ConfiguredItemDraft.UseActionType.SHOW_MESSAGE
                || partIndex == 1 && !subtitleEnabled) {
            return true;
        }
        String literal = EditorTextEscapes.decodeMultiline(literalField.m_94155_());
        String translation = translationField.m_94155_().strip();
        // The translation is stripped but the literal is not, so leading or trailing spaces in the
        // literal are kept. A part needs at least one of the two to be non-blank.
        if (literal.isBlank() && translation.isBlank()) {
            return invalid("screen.talent_editor.configured_item.use.action.text_required");
        }
        Optional<Integer> color = Optional.empty();
        String rawColor = colorField.m_94155_().strip();
        // An empty color field means no color. Non-empty text that RarityDraft.tryParseColor
        // cannot read fails validation.
        if (!rawColor.isBlank()) {
            Integer parsed = RarityDraft.tryParseColor(rawColor);
            if (parsed == null) {
                return invalid("screen.talent_editor.text.invalid_color");
            }
            color = Optional.of(parsed);
        }
        LocalizedTextDraft value = new LocalizedTextDraft(literal, translation, color, bold, italic);
        if (partIndex == 0) {
            mainText = value;
        } else {
            subtitleText = value;
        }
        return true;
    }

    private void chooseType() {
        // Lists every UseActionType by its serialized name, preselects the current ordinal, and
        // maps the chosen index back through the same values array.
        ConfiguredItemDraft.UseActionType[] values = ConfiguredItemDraft.UseActionType.values();
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                Arrays.stream(values).map(value -> Component.m_237115_(
                        "screen.talent_editor.configured_item.use.action." + value.serializedName())).toList(),
                draft.type().ordinal(), index -> selectType(values[index]), f_96544_);
    }

    private void selectType(ConfiguredItemDraft.UseActionType next) {
        // Choosing the current type does nothing, which keeps the edits. Any other type discards
        // the draft for that type's defaults, so unapplied values of the old type are lost.
        if (next == draft.type()) {
            return;
        }
        draft = ConfiguredItemDraft.UseActionDraft.defaults(next);
        loadDraft();
    }

    private void chooseSoundSource() {
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                SOUND_SOURCES.stream().map(Component::m_237113_).toList(), soundSourceIndex, index -> {
                    soundSourceIndex = index;
                    updateWidgets();
                }, f_96544_);
    }

    private void chooseMessageMode() {
        // The current part is saved first so changing mode can't drop its text. Invalid text
        // blocks the popup and shows the error instead.
        if (!flushPart()) {
            return;
        }
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                MESSAGE_MODES.stream().map(value -> Component.m_237115_(
                        "screen.talent_editor.configured_item.use.action.mode." + value)).toList(),
                messageModeIndex, this::selectMessageMode, f_96544_);
    }

    private void selectMessageMode(int index) {
        messageModeIndex = index;
        // Leaving title mode turns the subtitle off and goes back to the main part. subtitleText
        // itself is kept, so switching back to title and turning the subtitle on again shows the
        // earlier subtitle.
        if (!MESSAGE_MODES.get(messageModeIndex).equals("title")) {
            subtitleEnabled = false;
            partIndex = 0;
            loadPart();
        }
        updateWidgets();
    }

    private void cyclePart() {
        // The part being left is saved before the toggle between 0 and 1. Moving to a turned-off
        // subtitle shows its text with the text widgets inactive.
        if (!flushPart()) {
            return;
        }
        partIndex = (partIndex + 1) % 2;
        loadPart();
        updateWidgets();
    }

    private void toggleSubtitle() {
        // When turning the subtitle off while editing it, its text is saved first. In every other
        // case flushPart would either skip or is not needed.
        if (subtitleEnabled && partIndex == 1 && !flushPart()) {
            return;
        }
        subtitleEnabled = !subtitleEnabled;
        // A turned-off subtitle can't stay selected for editing, so focus falls back to the main
        // part.
        if (!subtitleEnabled && partIndex == 1) {
            partIndex = 0;
            loadPart();
        }
        updateWidgets();
    }

    private void chooseResource() {
        // With f_96541_ null there is no way to show the picker, so the click does nothing.
        if (f_96541_ == null) {
            return;
        }
        // PLAY_SOUND picks from sound events; both effect types pick from mob effects.
        ResourceReferencePickerScreen.Source source = draft.type()
                == ConfiguredItemDraft.UseActionType.PLAY_SOUND
                ? ResourceReferencePickerScreen.Source.SOUND_EVENT
                : ResourceReferencePickerScreen.Source.MOB_EFFECT;
        // The picker gets this screen as its parent. The chosen id is written into resourceField,
        // whose text carries over to the new fields if the screen is rebuilt.
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this, source, bootstrap,
                id -> resourceField.m_94144_(id.toString())));
    }

    private void updateWidgets() {
        // Toggle and selection callbacks call this, so the guard covers calls before m_7856_ has
        // created the widgets.
        if (typeButton == null) {
            return;
        }
        ConfiguredItemDraft.UseActionType type = draft.type();
        typeButton.m_93666_(Component.m_237115_("screen.talent_editor.configured_item.use.action."
                + type.serializedName()));
        boolean effect = type == ConfiguredItemDraft.UseActionType.ADD_EFFECT
                || type == ConfiguredItemDraft.UseActionType.REMOVE_EFFECT;
        // Duration, amplifier and the three flag buttons apply only to ADD_EFFECT. REMOVE_EFFECT
        // shows just the resource row.
        boolean add = type == ConfiguredItemDraft.UseActionType.ADD_EFFECT;
        boolean sound = type == ConfiguredItemDraft.UseActionType.PLAY_SOUND;
        boolean message = type == ConfiguredItemDraft.UseActionType.SHOW_MESSAGE;
        resourceField.f_93624_ = effect || sound;
        resourceField.m_94186_(effect || sound);
        chooseResourceButton.f_93624_ = effect || sound;
        durationField.f_93624_ = add;
        amplifierField.f_93624_ = add;
        durationField.m_94186_(add);
        amplifierField.m_94186_(add);
        ambientButton.f_93624_ = add;
        particlesButton.f_93624_ = add;
        iconButton.f_93624_ = add;
        ambientButton.m_93666_(toggleLabel("ambient", ambient));
        particlesButton.m_93666_(toggleLabel("particles", particles));
        iconButton.m_93666_(toggleLabel("icon", icon));
        soundSourceButton.f_93624_ = sound;
        soundSourceButton.m_93666_(Component.m_237110_(
                "screen.talent_editor.configured_item.use.action.source", SOUND_SOURCES.get(soundSourceIndex)));
        volumeField.f_93624_ = sound;
        pitchField.f_93624_ = sound;
        volumeField.m_94186_(sound);
        pitchField.m_94186_(sound);
        messageModeButton.f_93624_ = message;
        messageModeButton.m_93666_(Component.m_237115_(
                "screen.talent_editor.configured_item.use.action.mode." + MESSAGE_MODES.get(messageModeIndex)));
        // The part and subtitle buttons get message for f_93624_ but title for f_93623_, so they
        // appear for every message mode but react only in title mode.
        boolean title = message && MESSAGE_MODES.get(messageModeIndex).equals("title");
        partButton.f_93624_ = message;
        partButton.f_93623_ = title;
        partButton.m_93666_(Component.m_237115_("screen.talent_editor.configured_item.use.action.part."
                + (partIndex == 0 ? "main" : "subtitle")));
        subtitleButton.f_93624_ = message;
        subtitleButton.f_93623_ = title;
        subtitleButton.m_93666_(toggleLabel("subtitle", subtitleEnabled));
        // The main part can be edited in any message mode. The subtitle part can be edited only
        // with the subtitle on in title mode, matching the skip rule in flushPart.
        boolean textActive = message && (partIndex == 0 || subtitleEnabled && title);
        literalField.f_93624_ = message;
        translationField.f_93624_ = message;
        colorField.f_93624_ = message;
        boldButton.f_93624_ = message;
        italicButton.f_93624_ = message;
        literalField.m_94186_(textActive);
        translationField.m_94186_(textActive);
        colorField.m_94186_(textActive);
        boldButton.f_93623_ = textActive;
        italicButton.f_93623_ = textActive;
        boldButton.m_93666_(toggleLabel("bold", bold));
        italicButton.m_93666_(toggleLabel("italic", italic));
        fadeInField.f_93624_ = title;
        stayField.f_93624_ = title;
        fadeOutField.f_93624_ = title;
        fadeInField.m_94186_(title);
        stayField.m_94186_(title);
        fadeOutField.m_94186_(title);
    }

    /**
     * Formats the action's translation key with an on or off component as its argument.
     */
    private Component toggleLabel(String key, boolean value) {
        return Component.m_237110_("screen.talent_editor.configured_item.use.action." + key,
                Component.m_237115_(value ? "options.on" : "options.off"));
    }

    private void apply() {
        try {
            switch (draft.type()) {
                // REMOVE_EFFECT skips parsing and uses 100 and 0, which pass the range check
                // below. ADD_EFFECT needs duration from 1 to 72000 and amplifier from 0 to 255.
                // For example, amplifier 300 is rejected.
                case ADD_EFFECT, REMOVE_EFFECT -> {
                    ResourceLocation resource = parseResource("effect");
                    if (resource == null) {
                        return;
                    }
                    int duration = draft.type() == ConfiguredItemDraft.UseActionType.ADD_EFFECT
                            ? Integer.parseInt(durationField.m_94155_().strip()) : 100;
                    int amplifier = draft.type() == ConfiguredItemDraft.UseActionType.ADD_EFFECT
                            ? Integer.parseInt(amplifierField.m_94155_().strip()) : 0;
                    if (duration < 1 || duration > 72_000 || amplifier < 0 || amplifier > 255) {
                        invalid("screen.talent_editor.configured_item.use.action.invalid_effect_numbers");
                        return;
                    }
                    draft = ConfiguredItemDraft.UseActionDraft.effectAction(
                            draft.type(), resource, duration, amplifier, ambient, particles, icon);
                }
                case PLAY_SOUND -> {
                    ResourceLocation resource = parseResource("sound");
                    if (resource == null) {
                        return;
                    }
                    // Double.parseDouble accepts "NaN" and "Infinity", hence the isFinite checks.
                    // Volume must be 0 to 16 and pitch 0.01 to 4, so a pitch of 5 or 0 is
                    // rejected.
                    double volume = Double.parseDouble(volumeField.m_94155_().strip());
                    double pitch = Double.parseDouble(pitchField.m_94155_().strip());
                    if (!Double.isFinite(volume) || volume < 0 || volume > 16
                            || !Double.isFinite(pitch) || pitch < 0.01 || pitch > 4) {
                        invalid("screen.talent_editor.configured_item.use.action.invalid_sound_numbers");
                        return;
                    }
                    draft = ConfiguredItemDraft.UseActionDraft.soundAction(
                            resource, SOUND_SOURCES.get(soundSourceIndex), volume, pitch);
                }
                case SHOW_MESSAGE -> {
                    // Only the current part needs saving here, because the other part was saved
                    // when the user switched away from it.
                    if (!flushPart()) {
                        return;
                    }
                    int fadeIn = Integer.parseInt(fadeInField.m_94155_().strip());
                    int stay = Integer.parseInt(stayField.m_94155_().strip());
                    int fadeOut = Integer.parseInt(fadeOutField.m_94155_().strip());
                    // Fade in and fade out must be 0 to 1200 and stay 0 to 12000. These are
                    // checked for every message mode, even though the fields are shown only in
                    // title mode.
                    if (fadeIn < 0 || fadeIn > 1_200 || stay < 0 || stay > 12_000
                            || fadeOut < 0 || fadeOut > 1_200) {
                        invalid("screen.talent_editor.configured_item.use.action.invalid_title_times");
                        return;
                    }
                    draft = ConfiguredItemDraft.UseActionDraft.messageAction(
                            MESSAGE_MODES.get(messageModeIndex), mainText, subtitleEnabled, subtitleText,
                            fadeIn, stay, fadeOut);
                }
            }
        } catch (NumberFormatException ignored) {
            invalid("screen.talent_editor.configured_item.use.action.invalid_numbers");
            return;
        }
        // This point is reached only after a branch has replaced draft with a validated value.
        parent.replaceSelected(draft);
        returnParent();
    }

    private ResourceLocation parseResource(String field) {
        // The text must contain a colon, so an id written without a namespace is rejected even if
        // m_135820_ accepts it. The field argument picks the invalid_effect or invalid_sound error
        // key.
        String raw = resourceField.m_94155_().strip();
        ResourceLocation parsed = ResourceLocation.m_135820_(raw);
        if (parsed == null || !raw.contains(":")) {
            invalid("screen.talent_editor.configured_item.use.action.invalid_" + field);
            return null;
        }
        return parsed;
    }

    /**
     * Returns false so that flushPart can return its result directly. The void callers ignore it.
     */
    private boolean invalid(String key) {
        status = Component.m_237115_(key).getString();
        return false;
    }

    private void returnParent() {
        // Both the cancel button and the m_7379_ override below come through here, so leaving the
        // screen either way returns to the same parent without applying.
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_7379_() {
        returnParent();
    }
}

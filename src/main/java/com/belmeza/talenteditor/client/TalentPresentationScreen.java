/*
 * Edits the two presentation drafts, acquire and synthesize, that it copies from the parent
 * TalentEditScreen. The form has three sections: sound, text and timing. Widgets hold raw text,
 * while the toggles and indices on this object hold the rest of the state. The phases array holds
 * the committed drafts. flushPart writes the shared text widgets back into mainText or
 * subtitleText, and storePhase validates every input and rebuilds phases[phaseIndex]. apply then
 * hands both drafts to the parent. Switching phase, part, mode or away from the text section must
 * flush or store first; on failure status shows an error and nothing changes. Back and close
 * discard every edit.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentPresentationScreen extends Screen {
    /**
     * Sound source names. sourceIndex indexes this list, and storePhase writes the chosen name
     * into the draft. A source the list does not contain loads as index 0, "master".
     */
    private static final List<String> SOURCES = List.of(
            "master", "music", "records", "weather", "blocks", "hostile",
            "neutral", "players", "ambient", "voice");
    /**
     * Message modes. Only "title" (index 2) enables the part button, the subtitle toggle and the
     * timing fields.
     */
    private static final List<String> MODES = List.of("chat", "action_bar", "title");
    private final TalentEditScreen parent;
    private final Screen returnScreen;
    private final EditorBootstrap bootstrap;
    /**
     * Index 0 is acquire and 1 is synthesize. These are working copies: storePhase and
     * replaceSound replace an entry wholesale, and only apply passes them back to the parent.
     */
    private final TalentDraft.PresentationDraft[] phases = new TalentDraft.PresentationDraft[2];
    private int phaseIndex;
    /**
     * 0 is sound, 1 is text and 2 is timing. It picks which widgets are shown and which tab is
     * highlighted.
     */
    private int sectionIndex;
    /**
     * 0 edits mainText and 1 edits subtitleText. Both parts share the literal, translation and
     * color fields and the bold and italic flags.
     */
    private int partIndex;
    private int sourceIndex;
    private int modeIndex;
    private boolean soundEnabled;
    private boolean messageEnabled;
    private boolean subtitleEnabled;
    private boolean bold;
    private boolean italic;
    /**
     * The last flushed text parts of the current phase. The shared fields show only one part at a
     * time, so changing partIndex without flushPart would drop the edits.
     */
    private LocalizedTextDraft mainText;
    private LocalizedTextDraft subtitleText;
    private EditBox soundField;
    private EditBox volumeField;
    private EditBox pitchField;
    private EditBox literalField;
    private EditBox translationField;
    private EditBox colorField;
    private EditBox fadeInField;
    private EditBox stayField;
    private EditBox fadeOutField;
    private Button phaseButton;
    private Button soundSectionButton;
    private Button textSectionButton;
    private Button timingSectionButton;
    private Button soundToggle;
    private Button sourceButton;
    private Button chooseSoundButton;
    private Button messageToggle;
    private Button modeButton;
    private Button partButton;
    private Button subtitleToggle;
    private Button boldButton;
    private Button italicButton;
    private Button previewButton;
    /**
     * The error drawn above the form. Any edit in a field clears it, and so do a successful store
     * and loadPhase.
     */
    private String status = "";

    /**
     * Apply and back both return to the parent itself.
     */
    public TalentPresentationScreen(TalentEditScreen parent, EditorBootstrap bootstrap) {
        this(parent, bootstrap, parent);
    }

    /**
     * Both drafts are read once here, so edits made on this screen reach the parent only through
     * apply.
     */
    TalentPresentationScreen(TalentEditScreen parent, EditorBootstrap bootstrap, Screen returnScreen) {
        super(Component.m_237115_("screen.talent_editor.presentation.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.returnScreen = returnScreen;
        this.phases[0] = parent.presentation(TalentDraft.PresentationPhase.ACQUIRE);
        this.phases[1] = parent.presentation(TalentDraft.PresentationPhase.SYNTHESIZE);
    }

    @Override
    protected void m_7856_() {
        // phaseButton is assigned only in this method, so previous is null on the first run. On
        // later runs the old boxes are kept so their text can be copied into the new ones.
        EditBox[] previous = phaseButton == null ? null : editBoxes();
        // The form width is capped at 680 with a 16 px margin on each side. For a width of 500:
        // formWidth 468, x 16, half 231, third 152.
        int formWidth = Math.min(680, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int gap = 6;
        int half = (formWidth - gap) / 2;
        int third = (formWidth - gap * 2) / 3;

        phaseButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> cyclePhase())
                .m_252987_(x, 29, formWidth, 20).m_253136_());
        soundSectionButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.presentation.section.sound"),
                button -> switchSection(0)).m_252987_(x, 55, third, 20).m_253136_());
        textSectionButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.presentation.section.text"),
                button -> switchSection(1)).m_252987_(x + third + gap, 55, third, 20).m_253136_());
        // The last tab takes the remainder so the three tabs end exactly at the form edge. With
        // formWidth 470, third is 152 and the last tab is 470 - 316 = 154 wide.
        timingSectionButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.presentation.section.timing"),
                button -> switchSection(2)).m_252987_(x + (third + gap) * 2, 55,
                        formWidth - (third + gap) * 2, 20).m_253136_());

        // The sound and text sections reuse the same rows (y 84 and so on). updateWidgets shows
        // only the current section's widgets, so they never overlap on screen.
        soundToggle = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            soundEnabled = !soundEnabled;
            updateWidgets();
        }).m_252987_(x, 84, half, 20).m_253136_());
        sourceButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            sourceIndex = (sourceIndex + 1) % SOURCES.size();
            updateWidgets();
        }).m_252987_(x + half + gap, 84, formWidth - half - gap, 20).m_253136_());
        soundField = field(x, 116, formWidth - 92, 256);
        chooseSoundButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.presentation.choose_sound"),
                button -> chooseSound()).m_252987_(x + formWidth - 86, 116, 86, 20).m_253136_());
        volumeField = field(x, 148, half, 16);
        pitchField = field(x + half + gap, 148, formWidth - half - gap, 16);

        // Turning the message off first validates the current part, so empty text or a bad color
        // blocks it. Turning it on skips the check, because flushPart returns true while the
        // message is off.
        messageToggle = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            if (messageEnabled && !flushPart()) {
                return;
            }
            messageEnabled = !messageEnabled;
            updateWidgets();
        }).m_252987_(x, 84, half, 20).m_253136_());
        modeButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> cycleMode())
                .m_252987_(x + half + gap, 84, formWidth - half - gap, 20).m_253136_());
        partButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> cyclePart())
                .m_252987_(x, 110, half, 20).m_253136_());
        // Turning the subtitle off while the subtitle part is shown validates that part first.
        // From the main part it toggles without checks.
        subtitleToggle = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            if (subtitleEnabled && partIndex == 1 && !flushPart()) {
                return;
            }
            subtitleEnabled = !subtitleEnabled;
            updateWidgets();
        }).m_252987_(x + half + gap, 110, formWidth - half - gap, 20).m_253136_());
        // Holds multiline text escaped by EditorTextEscapes so it fits a single-line box.
        // flushPart decodes it again.
        literalField = field(x, 136, formWidth, 1024);
        literalField.m_257771_(Component.m_237115_("screen.talent_editor.multiline_hint"));
        translationField = field(x, 162, formWidth, 1024);
        translationField.m_257771_(Component.m_237115_(
                "screen.talent_editor.presentation.translation"));
        colorField = field(x, 188, third, 9);
        colorField.m_257771_(Component.m_237115_("screen.talent_editor.text.color_hint"));
        boldButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            bold = !bold;
            updateWidgets();
        }).m_252987_(x + third + gap, 188, third, 20).m_253136_());
        italicButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            italic = !italic;
            updateWidgets();
        }).m_252987_(x + (third + gap) * 2, 188, formWidth - (third + gap) * 2, 20).m_253136_());

        // Tick counts, at most 8 characters. storePhase checks their ranges.
        fadeInField = field(x, 92, third, 8);
        stayField = field(x + third + gap, 92, third, 8);
        fadeOutField = field(x + (third + gap) * 2, 92, formWidth - (third + gap) * 2, 8);

        // The bottom row sits 28 px above the screen bottom: three buttons, with the last one
        // absorbing the rounding remainder.
        int bottom = this.f_96544_ - 28;
        int bottomWidth = (formWidth - gap * 2) / 3;
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.back"),
                button -> returnWithoutApplying()).m_252987_(x, bottom, bottomWidth, 20).m_253136_());
        previewButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.presentation.preview"),
                button -> preview()).m_252987_(x + bottomWidth + gap, bottom, bottomWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.presentation.apply"),
                button -> apply()).m_252987_(x + (bottomWidth + gap) * 2, bottom,
                        formWidth - (bottomWidth + gap) * 2, 20).m_253136_());
        // Runs after every widget exists, since updateWidgets does nothing before that. The fields
        // are filled from phases[phaseIndex] the first time, and keep their current text when
        // this method runs again.
        if (previous == null) {
            loadPhase();
        } else {
            // This relies on editBoxes returning the boxes in the same order on every call.
            EditBox[] current = editBoxes();
            for (int i = 0; i < current.length; i++) {
                current[i].m_94144_(previous[i].m_94155_());
            }
            updateWidgets();
        }
    }

    /**
     * The order matters to the text copy in m_7856_. A new box must take the same position in both
     * the old and the new array.
     */
    private EditBox[] editBoxes() {
        return new EditBox[] {soundField, volumeField, pitchField, literalField, translationField,
                colorField, fadeInField, stayField, fadeOutField};
    }

    /**
     * Every field clears status on change, so a stale error disappears as soon as the user edits.
     */
    private EditBox field(int x, int y, int width, int maxLength) {
        EditBox value = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        value.m_94199_(maxLength);
        value.m_94151_(ignored -> status = "");
        this.m_142416_(value);
        return value;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int formWidth = Math.min(680, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        // The panel height is kept at least 1 even on very short screens.
        EditorTheme.panel(graphics, x - 7, 24, formWidth + 14, Math.max(1, this.f_96544_ - 60));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);

        int gap = 6;
        int third = (formWidth - gap * 2) / 3;
        // The highlight uses the same tab geometry as m_7856_, including the wider last tab when
        // sectionIndex is 2.
        int selectedX = x + sectionIndex * (third + gap);
        int selectedWidth = sectionIndex == 2 ? formWidth - (third + gap) * 2 : third;
        EditorTheme.selectedTab(graphics, selectedX, 55, selectedWidth);

        if (sectionIndex == 0) {
            label(graphics, x, 105, "sound");
            renderSoundDiagnostic(graphics, x, 105, formWidth);
            label(graphics, x, 137, "volume_pitch");
        } else if (sectionIndex == 2) {
            label(graphics, x, 81, "title_times");
            graphics.m_280056_(this.f_96547_,
                    this.f_96547_.m_92834_(Component.m_237115_(
                            "screen.talent_editor.presentation.timing_help").getString(), formWidth),
                    x, 118, 0xFF93A4BC, false);
        }

        // The read-only notice takes precedence, so status is not drawn for a phase that cannot be
        // edited.
        if (!phases[phaseIndex].editable()) {
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.talent_editor.presentation.advanced_read_only"),
                    this.f_96543_ / 2, 19, 0xFFFFAA55);
        } else if (!status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, formWidth),
                    x, 19, 0xFFFF7777, false);
        }
    }

    private void label(GuiGraphics graphics, int x, int y, String suffix) {
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("screen.talent_editor.presentation." + suffix),
                x, y, 0xFFA0A0A0, false);
    }

    private void renderSoundDiagnostic(GuiGraphics graphics, int x, int y, int formWidth) {
        // Nothing is drawn while sound is off or f_96541_ is null.
        if (!soundEnabled || this.f_96541_ == null) {
            return;
        }
        Component label = Component.m_237115_("screen.talent_editor.presentation.sound");
        // The message starts 8 px past the label's width. availableWidth is at least 1, so the
        // clipping width stays positive.
        int diagnosticX = x + this.f_96547_.m_92852_(label) + 8;
        int availableWidth = Math.max(1, x + formWidth - diagnosticX);
        // Inspects the text currently in the field, not the stored draft, so unsaved edits show
        // their state. An id counts as found when m_120384_ returns non-null for it.
        ClientResourceDiagnostics.Result result = ClientResourceDiagnostics.inspect(
                soundField.m_94155_(),
                id -> this.f_96541_.m_91106_().m_120384_(id) != null);
        Component message;
        int color;
        if (result.state() == ClientResourceDiagnostics.State.AVAILABLE) {
            message = Component.m_237115_("screen.talent_editor.resource.available_short");
            color = 0xFF77DD88;
        } else if (result.state() == ClientResourceDiagnostics.State.MISSING) {
            message = Component.m_237115_(
                    "screen.talent_editor.resource.sound_missing_short");
            color = 0xFFFFAA55;
        } else if (result.state() == ClientResourceDiagnostics.State.INVALID) {
            message = Component.m_237115_("screen.talent_editor.resource.invalid_short");
            color = 0xFFFF7777;
        } else {
            return;
        }
        graphics.m_280056_(this.f_96547_,
                this.f_96547_.m_92834_(message.getString(), availableWidth),
                diagnosticX, y, color, false);
    }

    /**
     * The phase changes only after storePhase succeeds. partIndex is reset so the new phase opens
     * on its main text.
     */
    private void cyclePhase() {
        if (!storePhase()) {
            return;
        }
        phaseIndex = (phaseIndex + 1) % phases.length;
        partIndex = 0;
        loadPhase();
    }

    /**
     * Only leaving the text section flushes. The sound and timing widgets are read later, by
     * storePhase. next is clamped to 0..2.
     */
    private void switchSection(int next) {
        if (sectionIndex == 1 && !flushPart()) {
            return;
        }
        sectionIndex = Math.max(0, Math.min(2, next));
        updateWidgets();
    }

    /**
     * The current part is flushed first because the fields are shared. loadPart then overwrites
     * them with the other part.
     */
    private void cyclePart() {
        if (!flushPart()) {
            return;
        }
        partIndex = (partIndex + 1) % 2;
        loadPart();
        updateWidgets();
    }

    /**
     * With chat 0, action_bar 1 and title 2, cycling from title goes to chat. If the subtitle part
     * was shown, partIndex falls back to 0 because that part is only editable in title mode.
     */
    private void cycleMode() {
        if (!flushPart()) {
            return;
        }
        modeIndex = (modeIndex + 1) % MODES.size();
        if (!MODES.get(modeIndex).equals("title") && partIndex == 1) {
            partIndex = 0;
        }
        loadPart();
        updateWidgets();
    }

    /**
     * Overwrites every field and flag from phases[phaseIndex], discarding unsaved edits, so
     * callers must store first.
     */
    private void loadPhase() {
        TalentDraft.PresentationDraft value = phases[phaseIndex];
        soundEnabled = value.soundEnabled();
        soundField.m_94144_(value.sound().toString());
        // indexOf gives -1 for an unknown value, and the clamp maps it to 0. The mode lookup below
        // does the same, so an unknown mode loads as chat.
        sourceIndex = Math.max(0, SOURCES.indexOf(value.soundSource()));
        volumeField.m_94144_(Double.toString(value.volume()));
        pitchField.m_94144_(Double.toString(value.pitch()));
        messageEnabled = value.messageEnabled();
        modeIndex = Math.max(0, MODES.indexOf(value.mode()));
        mainText = value.text();
        subtitleEnabled = value.subtitleEnabled();
        subtitleText = value.subtitle();
        fadeInField.m_94144_(Integer.toString(value.fadeInTicks()));
        stayField.m_94144_(Integer.toString(value.stayTicks()));
        fadeOutField.m_94144_(Integer.toString(value.fadeOutTicks()));
        loadPart();
        updateWidgets();
        status = "";
    }

    /**
     * Fills the shared text widgets from the selected part. bold and italic take that part's
     * values, replacing the toggles of the part shown before.
     */
    private void loadPart() {
        LocalizedTextDraft value = partIndex == 0 ? mainText : subtitleText;
        literalField.m_94144_(EditorTextEscapes.encodeMultiline(value.literal()));
        translationField.m_94144_(value.translation());
        colorField.m_94144_(value.color().map(RarityDraft::formatColor).orElse(""));
        bold = value.bold();
        italic = value.italic();
    }

    /**
     * Returns true without reading the fields when the phase is read-only, the message is off, or
     * the subtitle part is shown with the subtitle off, so a disabled part keeps its last value.
     * Returns false, setting status, when both texts are blank or the color cannot be parsed.
     */
    private boolean flushPart() {
        if (!phases[phaseIndex].editable() || !messageEnabled) {
            return true;
        }
        if (partIndex == 1 && !subtitleEnabled) {
            return true;
        }
        String literal = EditorTextEscapes.decodeMultiline(literalField.m_94155_());
        String translation = translationField.m_94155_().strip();
        // A literal or a translation alone is enough.
        if (literal.isBlank() && translation.isBlank()) {
            status = Component.m_237115_(
                    "screen.talent_editor.presentation.text_required").getString();
            return false;
        }
        Optional<Integer> color = Optional.empty();
        String rawColor = colorField.m_94155_().strip();
        // A blank color field means no color, stored as Optional.empty.
        if (!rawColor.isBlank()) {
            Integer parsed = RarityDraft.tryParseColor(rawColor);
            if (parsed == null) {
                status = Component.m_237115_("screen.talent_editor.text.invalid_color").getString();
                return false;
            }
            color = Optional.of(parsed);
        }
        LocalizedTextDraft updated = new LocalizedTextDraft(
                literal, translation, color, bold, italic);
        if (partIndex == 0) {
            mainText = updated;
        } else {
            subtitleText = updated;
        }
        return true;
    }

    /**
     * Validates every input and builds the new draft for the current phase. It stops at the first
     * problem, leaving phases unchanged. A read-only phase succeeds without changes.
     */
    private boolean storePhase() {
        TalentDraft.PresentationDraft current = phases[phaseIndex];
        if (!current.editable()) {
            return true;
        }
        if (!flushPart()) {
            return false;
        }
        // The result is checked for null below. A sound that does not parse fails only while sound
        // is enabled.
        ResourceLocation sound = ResourceLocation.m_135820_(soundField.m_94155_().strip());
        double volume;
        double pitch;
        int fadeIn;
        int stay;
        int fadeOut;
        try {
            volume = Double.parseDouble(volumeField.m_94155_().strip());
            pitch = Double.parseDouble(pitchField.m_94155_().strip());
            fadeIn = Integer.parseInt(fadeInField.m_94155_().strip());
            stay = Integer.parseInt(stayField.m_94155_().strip());
            fadeOut = Integer.parseInt(fadeOutField.m_94155_().strip());
        } catch (NumberFormatException exception) {
            status = Component.m_237115_(
                    "screen.talent_editor.presentation.invalid_number").getString();
            return false;
        }
        // Allowed ranges are volume 0..16, pitch 0.01..4, fade-in and fade-out 0..1200 ticks, and
        // stay 0..12000 ticks, checked even with sound or message off. NaN and infinities are
        // rejected: "1e3" for volume parses to 1000 and fails here.
        if ((soundEnabled && sound == null)
                || !Double.isFinite(volume) || volume < 0.0D || volume > 16.0D
                || !Double.isFinite(pitch) || pitch < 0.01D || pitch > 4.0D
                || fadeIn < 0 || fadeIn > 1200 || stay < 0 || stay > 12_000
                || fadeOut < 0 || fadeOut > 1200) {
            status = Component.m_237115_(
                    "screen.talent_editor.presentation.invalid_value").getString();
            return false;
        }
        String mode = MODES.get(modeIndex);
        // Checks the flushed mainText, not the fields, so this relies on flushPart having run just
        // above.
        if (messageEnabled && mainText.fallbackText().isBlank()) {
            status = Component.m_237115_(
                    "screen.talent_editor.presentation.text_required").getString();
            return false;
        }
        // A subtitle is only stored with title mode. The subtitle toggle is active only in title
        // mode, so it has to be turned off from there.
        if (subtitleEnabled && !mode.equals("title")) {
            status = Component.m_237115_(
                    "screen.talent_editor.presentation.subtitle_requires_title").getString();
            return false;
        }
        if (subtitleEnabled && subtitleText.fallbackText().isBlank()) {
            status = Component.m_237115_(
                    "screen.talent_editor.presentation.text_required").getString();
            return false;
        }
        // editable is true because read-only phases returned earlier. When sound is off and its
        // text did not parse, a fixed default sound id is stored instead.
        phases[phaseIndex] = new TalentDraft.PresentationDraft(
                true, soundEnabled,
                sound == null
                        ? new ResourceLocation("minecraft", "entity.player.levelup")
                        : sound,
                SOURCES.get(sourceIndex), volume, pitch,
                messageEnabled, mode, mainText, subtitleEnabled, subtitleText,
                fadeIn, stay, fadeOut);
        status = "";
        return true;
    }

    /**
     * Returns early until m_7856_ has built the widgets. Otherwise it refreshes labels from the
     * state, sets f_93624_ from the section, and sets f_93623_ and m_94186_ from editability and
     * the toggles.
     */
    private void updateWidgets() {
        if (phaseButton == null) {
            return;
        }
        boolean editable = phases[phaseIndex].editable();
        String phase = phaseIndex == 0 ? "acquire" : "synthesize";
        phaseButton.m_93666_(Component.m_237115_(
                "screen.talent_editor.presentation.phase." + phase));
        soundToggle.m_93666_(on("screen.talent_editor.presentation.sound_enabled", soundEnabled));
        sourceButton.m_93666_(Component.m_237110_(
                "screen.talent_editor.presentation.sound_source", SOURCES.get(sourceIndex)));
        messageToggle.m_93666_(on("screen.talent_editor.presentation.message_enabled", messageEnabled));
        modeButton.m_93666_(Component.m_237115_(
                "screen.talent_editor.presentation.mode." + MODES.get(modeIndex)));
        partButton.m_93666_(Component.m_237115_(
                "screen.talent_editor.presentation.part."
                        + (partIndex == 0 ? "main" : "subtitle")));
        subtitleToggle.m_93666_(on("screen.talent_editor.presentation.subtitle_enabled",
                subtitleEnabled));
        boldButton.m_93666_(on("screen.talent_editor.presentation.bold", bold));
        italicButton.m_93666_(on("screen.talent_editor.presentation.italic", italic));

        boolean soundPage = sectionIndex == 0;
        boolean textPage = sectionIndex == 1;
        boolean timingPage = sectionIndex == 2;
        soundToggle.f_93624_ = soundPage;
        sourceButton.f_93624_ = soundPage;
        chooseSoundButton.f_93624_ = soundPage;
        soundField.f_93624_ = soundPage;
        volumeField.f_93624_ = soundPage;
        pitchField.f_93624_ = soundPage;
        // The sound toggle follows editability alone. The inputs also require sound to be on.
        boolean soundActive = editable && soundEnabled;
        soundToggle.f_93623_ = editable;
        sourceButton.f_93623_ = soundActive;
        chooseSoundButton.f_93623_ = soundActive;
        soundField.m_94186_(soundActive);
        volumeField.m_94186_(soundActive);
        pitchField.m_94186_(soundActive);

        messageToggle.f_93624_ = textPage;
        modeButton.f_93624_ = textPage;
        partButton.f_93624_ = textPage;
        subtitleToggle.f_93624_ = textPage;
        literalField.f_93624_ = textPage;
        translationField.f_93624_ = textPage;
        colorField.f_93624_ = textPage;
        boldButton.f_93624_ = textPage;
        italicButton.f_93624_ = textPage;
        boolean messageActive = editable && messageEnabled;
        messageToggle.f_93623_ = editable;
        modeButton.f_93623_ = messageActive;
        boolean title = MODES.get(modeIndex).equals("title");
        // Switching parts and toggling the subtitle only work in title mode.
        partButton.f_93623_ = messageActive && title;
        subtitleToggle.f_93623_ = messageActive && title;
        // The main part is editable whenever the message is on. The subtitle part is editable only
        // with the subtitle on in title mode.
        boolean textActive = messageActive && (partIndex == 0 || (subtitleEnabled && title));
        literalField.m_94186_(textActive);
        translationField.m_94186_(textActive);
        colorField.m_94186_(textActive);
        boldButton.f_93623_ = textActive;
        italicButton.f_93623_ = textActive;
        // Matches the editable check in preview.
        previewButton.f_93623_ = editable;

        fadeInField.f_93624_ = timingPage;
        stayField.f_93624_ = timingPage;
        fadeOutField.f_93624_ = timingPage;
        // The timing fields stay visible on the timing page but accept input only for title
        // messages.
        fadeInField.m_94186_(messageActive && title);
        stayField.m_94186_(messageActive && title);
        fadeOutField.m_94186_(messageActive && title);
    }

    private void chooseSound() {
        // The current phase is stored before opening the picker. If validation fails, the picker
        // does not open.
        if (f_96541_ == null || !storePhase()) {
            return;
        }
        f_96541_.m_91152_(new ResourceReferencePickerScreen(
                this, ResourceReferencePickerScreen.Source.SOUND_EVENT, bootstrap,
                this::replaceSound));
    }

    /**
     * Rebuilds the stored draft with only the sound changed, keeping its editable flag, and shows
     * the sound in the sound field. Unsaved field edits were already committed by chooseSound.
     */
    private void replaceSound(ResourceLocation sound) {
        TalentDraft.PresentationDraft value = phases[phaseIndex];
        soundField.m_94144_(sound.toString());
        phases[phaseIndex] = new TalentDraft.PresentationDraft(
                value.editable(), value.soundEnabled(), sound, value.soundSource(),
                value.volume(), value.pitch(), value.messageEnabled(), value.mode(),
                value.text(), value.subtitleEnabled(), value.subtitle(),
                value.fadeInTicks(), value.stayTicks(), value.fadeOutTicks());
    }

    /**
     * Stores only the current phase; the other phase was already stored when cyclePhase left it.
     * Both drafts then go to the parent, and the return screen is shown.
     */
    private void apply() {
        if (!storePhase()) {
            return;
        }
        parent.updatePresentations(phases[0], phases[1]);
        if (f_96541_ != null) {
            f_96541_.m_91152_(returnScreen);
        }
    }

    /**
     * The preview gets the freshly stored draft of the current phase, with this screen passed
     * along with it.
     */
    private void preview() {
        if (!storePhase() || f_96541_ == null || !phases[phaseIndex].editable()) {
            return;
        }
        f_96541_.m_91152_(new TalentPresentationPreviewScreen(this, phases[phaseIndex]));
    }

    /**
     * Leaves the phases array behind, so the parent keeps its own drafts unchanged.
     */
    private void returnWithoutApplying() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(returnScreen);
        }
    }

    /**
     * Routes to the same discard path as the back button, so closing never applies edits.
     */
    @Override
    public void m_7379_() {
        returnWithoutApplying();
    }

    /**
     * Builds a translatable label whose argument is the on or off text for value.
     */
    private static Component on(String key, boolean value) {
        return Component.m_237110_(key,
                Component.m_237115_(value ? "options.on" : "options.off"));
    }
}

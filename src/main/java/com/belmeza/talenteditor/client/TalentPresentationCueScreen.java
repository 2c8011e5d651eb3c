/*
 * Edits one timed presentation cue, which is either a sound to play or a text message, and stores
 * it in the owning talent draft as JSON. The constructor loads an existing action, or an empty
 * object for a new one, and init builds widgets prefilled from that JSON. A play_sound cue gets
 * sound fields; every other type gets text widgets split across a Text tab and a Timing tab.
 * Buttons and the shared option popup change index and flag fields, and updateButtons then
 * relabels widgets and shows or hides them. Done runs serialize, which checks the boxes for the
 * cue type and builds a fresh object, then puts it into the draft and returns to the parent
 * screen.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class TalentPresentationCueScreen extends EditorScreen {
    /**
     * Sound categories offered for play_sound cues. The chosen name is written as-is, and a stored
     * name not in this list falls back to index 0.
     */
    private static final List<String> SOURCES = List.of("master", "music", "records", "weather", "blocks",
            "hostile", "neutral", "players", "ambient", "voice");
    /**
     * Display modes for text cues. The selected mode also decides which timing boxes are shown and
     * whether a subtitle is kept.
     */
    private static final List<String> MODES = List.of("chat", "action_bar", "title");
    private final Screen parent;
    private final TalentEditScreen owner;
    private final TalentDraft.AdvancedActionLocation location;
    private final int actionIndex;
    private final String type;
    /**
     * Working JSON for the cue. chooseSound reassigns it so typed values survive the trip to the
     * picker, and serialize only ever copies it.
     */
    private JsonObject draft;
    private final EditorOptionPopup options = new EditorOptionPopup();
    private EditBox atTick;
    private EditBox sound;
    private EditBox volume;
    private EditBox pitch;
    private EditBox literal;
    private EditBox translation;
    private EditBox subtitle;
    private EditBox color;
    private EditBox fadeIn;
    private EditBox stay;
    private EditBox fadeOut;
    private Button modeButton;
    private Button sourceButton;
    private Button boldButton;
    private Button italicButton;
    private Button textTab;
    private Button timingTab;
    private int sourceIndex;
    private int modeIndex;
    /**
     * Set to 0 for the Text tab widgets and 1 for the Timing tab. It matters only for non-sound
     * cues.
     */
    private int section;
    private boolean bold;
    private boolean italic;
    /**
     * Error text drawn above the panel. The responder set in field empties it on any edit.
     */
    private String status = "";

    TalentPresentationCueScreen(
            Screen parent,
            TalentEditScreen owner,
            TalentDraft.AdvancedActionLocation location,
            int actionIndex,
            String type) {
        super(Component.m_237115_("screen.talent_editor.presentation.cue." + type));
        this.parent = parent;
        this.owner = owner;
        this.location = location;
        this.actionIndex = actionIndex;
        this.type = type;
        // A negative actionIndex means a new action, so the cue starts from an empty object and
        // every field falls back to its default.
        this.draft = actionIndex < 0
                ? new JsonObject()
                : owner.draft().advancedAction(location, -1, actionIndex);
        // indexOf returns -1 for an unknown source, and Math.max turns that into 0. A stored
        // "players" gives 7, while an unknown name gives 0, so "master" is shown.
        this.sourceIndex = Math.max(0, SOURCES.indexOf(value("source", "players")));
        this.modeIndex = Math.max(0, MODES.indexOf(value("mode", "chat")));
        // Bold and italic live in fields rather than widgets, so they are read once here and keep
        // their values when init runs again.
        var text = LocalizedTextDraft.parse(draft.get("text"));
        bold = text.bold();
        italic = text.italic();
    }

    @Override
    protected void m_7856_() {
        // Width is capped at 680 and keeps a 16-pixel margin on each side. For a screen 400 wide,
        // w is 368, x is 16 and half is 180.
        var w = Math.min(680, f_96543_ - 32);
        var x = (f_96543_ - w) / 2;
        var half = (w - 8) / 2;
        atTick = field(x, 52, half, value("atTick", "0"), 8);
        if (type.equals("play_sound")) {
            sound = field(x, 108, w - 96, value("sound", "minecraft:entity.player.levelup"), 256);
            m_142416_(EditorWidgets.button(
                            Component.m_237115_("screen.talent_editor.presentation.choose_sound"),
                            button -> chooseSound())
                    .m_252987_(x + w - 90, 108, 90, 20)
                    .m_253136_());
            // Opens the shared popup at the current source. Picking an entry stores its index and
            // relabels this button.
            sourceButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> options.open(
                            Component.m_237115_("screen.talent_editor.option.choose"),
                            SOURCES.stream().map(Component::m_237113_).toList(),
                            sourceIndex,
                            index -> {
                                sourceIndex = index;
                                updateButtons();
                            },
                            f_96544_))
                    .m_252987_(x, 140, w, 20)
                    .m_253136_());
            volume = field(x, 172, half, value("volume", "1"), 16);
            pitch = field(x + half + 8, 172, half, value("pitch", "1"), 16);
        } else {
            textTab = m_142416_(EditorWidgets.button(
                            Component.m_237115_("screen.talent_editor.presentation.section.text"),
                            button -> switchSection(0))
                    .m_252987_(x, 72, half, 20)
                    .m_253136_());
            timingTab = m_142416_(EditorWidgets.button(
                            Component.m_237115_("screen.talent_editor.presentation.section.timing"),
                            button -> switchSection(1))
                    .m_252987_(x + half + 8, 72, half, 20)
                    .m_253136_());
            modeButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
                        options.open(
                                Component.m_237115_("screen.talent_editor.option.choose"),
                                MODES.stream()
                                        .map(value -> Component.m_237115_(
                                                "screen.talent_editor.presentation.mode." + value))
                                        .toList(),
                                modeIndex,
                                index -> {
                                    modeIndex = index;
                                    updateButtons();
                                },
                                f_96544_);
                    })
                    .m_252987_(x, 96, w, 20)
                    .m_253136_());
            // Line breaks are escaped for the single-line box and decoded again in serialize.
            var text = LocalizedTextDraft.parse(draft.get("text"));
            literal = field(x, 120, w,
                    EditorTextEscapes.encodeMultiline(text.literal()), 1024);
            literal.m_257771_(Component.m_237115_(
                    "screen.talent_editor.presentation.main_text"));
            translation = field(x, 144, w, text.translation(), 1024);
            translation.m_257771_(Component.m_237115_(
                    "screen.talent_editor.presentation.translation"));
            var subtitleValue = LocalizedTextDraft
                    .parse(draft.get("subtitle"));
            // A leading "@" marks the subtitle as a translation key instead of literal text
            subtitle = field(x, 168, w, subtitleValue.translation().isBlank()
                    ? EditorTextEscapes.encodeMultiline(
                            subtitleValue.literal())
                    : "@" + subtitleValue.translation(), 1024);
            subtitle.m_257771_(Component.m_237115_(
                    "screen.talent_editor.presentation.subtitle_text"));
            // The colour box is a third of the row wide with at most 9 characters. Left empty, it
            // means no colour.
            color = field(x, 192, (w - 16) / 3,
                    text.color().map(RarityDraft::formatColor).orElse(""), 9);
            color.m_257771_(Component.m_237115_("screen.talent_editor.text.color_hint"));
            // With w at 368, third is (368-16)/3 = 117. Bold starts at x+125, and italic starts at
            // x+250 and takes the remaining 118.
            var third = (w - 16) / 3;
            boldButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
                        bold = !bold;
                        updateButtons();
                    })
                    .m_252987_(x + third + 8, 192, third, 20)
                    .m_253136_());
            italicButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
                        italic = !italic;
                        updateButtons();
                    })
                    .m_252987_(x + (third + 8) * 2, 192, w - (third + 8) * 2, 20)
                    .m_253136_());
            // The timing boxes share their height with the Text tab's mode button. updateButtons
            // never shows both groups at once, so they do not overlap on screen.
            fadeIn = field(x, 108, (w - 16) / 3, value("fadeInTicks", "10"), 8);
            stay = field(x + (w - 16) / 3 + 8, 108, (w - 16) / 3, value("stayTicks", "70"), 8);
            fadeOut = field(x + ((w - 16) / 3 + 8) * 2, 108, w - ((w - 16) / 3 + 8) * 2,
                    value("fadeOutTicks", "20"), 8);
        }
        // Cancel leaves the talent draft untouched.
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> close())
                .m_252987_(x, f_96544_ - 28, half, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> save())
                .m_252987_(x + half + 8, f_96544_ - 28, half, 20).m_253136_());
        // Sets the first labels and visibility for the widgets just built.
        updateButtons();
    }

    private EditBox field(int x, int y, int width, String initial, int maxLength) {
        var box = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        box.m_94199_(maxLength);
        box.m_94144_(initial);
        // Any edit clears a previous error message.
        box.m_94151_(value -> status = "");
        m_142416_(box);
        return box;
    }

    private void updateButtons() {
        if (sourceButton != null) {
            sourceButton.m_93666_(Component.m_237110_(
                    "screen.talent_editor.presentation.sound_source", SOURCES.get(sourceIndex)));
        }
        // Sound cues have no mode button, so the text-widget part is skipped. Whenever modeButton
        // exists, every text widget it touches below exists too.
        if (modeButton == null) return;
        modeButton.m_93666_(Component.m_237115_(
                "screen.talent_editor.presentation.mode." + MODES.get(modeIndex)));
        boldButton.m_93666_(Component.m_237110_(
                "screen.talent_editor.presentation.bold",
                Component.m_237115_("options." + (bold ? "on" : "off"))));
        italicButton.m_93666_(Component.m_237110_(
                "screen.talent_editor.presentation.italic",
                Component.m_237115_("options." + (italic ? "on" : "off"))));
        var base = section == 0;
        modeButton.f_93624_ = base;
        literal.f_93624_ = base;
        translation.f_93624_ = base;
        // A subtitle is only offered on the Text tab in title mode.
        subtitle.f_93624_ = base && MODES.get(modeIndex).equals("title");
        color.f_93624_ = base;
        boldButton.f_93624_ = base;
        italicButton.f_93624_ = base;
        var title = MODES.get(modeIndex).equals("title");
        var chat = MODES.get(modeIndex).equals("chat");
        // Title mode shows all three timing boxes, chat shows only stay, and action_bar shows
        // none.
        fadeIn.f_93624_ = !base && title;
        stay.f_93624_ = !base && (title || chat);
        fadeOut.f_93624_ = !base && title;
        // Recomputes the same layout as init so stay can be moved.
        var w = Math.min(680, f_96543_ - 32);
        var x = (f_96543_ - w) / 2;
        // In chat mode stay spans the whole row; otherwise it takes the middle third. With x at 16
        // and w at 368, that is x 141 and width 117.
        stay.m_252865_(chat ? x : x + (w - 16) / 3 + 8);
        stay.m_93674_(chat ? w : (w - 16) / 3);
    }

    private void switchSection(int next) {
        section = next;
        updateButtons();
    }

    private void chooseSound() {
        if (f_96541_ == null) return;
        try {
            // The picker replaces this screen, and init rebuilds the boxes from draft when it
            // returns, so current entries are captured first. If any box is invalid, the picker is
            // not opened.
            draft = serialize();
        } catch (RuntimeException exception) {
            return;
        }
        f_96541_.m_91152_(new ResourceReferencePickerScreen(
                this,
                ResourceReferencePickerScreen.Source.SOUND_EVENT,
                owner.bootstrap(),
                id -> {
                    // Writes both the draft and the current box, which covers either order of this
                    // callback and the rebuild on return.
                    draft.addProperty("sound", id.toString());
                    sound.m_94144_(id.toString());
                }));
    }

    private void save() {
        try {
            // Uses the same location, -1 and actionIndex that the constructor read from, so the
            // cue replaces that entry.
            owner.draft().putAdvancedAction(location, -1, actionIndex, serialize());
            ClientEditorState.clearValidation();
            close();
        } catch (RuntimeException exception) {
            // Catches failures from serialize, including NumberFormatException from integer and
            // decimal. The screen stays open with the message.
            status = Component.m_237115_("screen.talent_editor.presentation.invalid_value")
                    .getString();
        }
    }

    private JsonObject serialize() {
        // Working on a deep copy keeps keys this screen doesn't edit, and leaves draft unchanged
        // if a later check throws.
        var result = draft.deepCopy();
        result.addProperty("type", "talent_editor:" + type);
        // The cue tick must be between 0 and 2400 inclusive.
        result.addProperty("atTick", integer(atTick, 0, 2400));
        if (type.equals("play_sound")) {
            var id = ResourceLocation.m_135820_(sound.m_94155_().strip());
            // A null result means the parse failed. The colon check also demands an explicit
            // namespace, so "entity.player.levelup" is refused while
            // "minecraft:entity.player.levelup" passes.
            if (id == null || !sound.m_94155_().contains(":")) {
                throw new IllegalArgumentException("sound");
            }
            result.addProperty("sound", id.toString());
            result.addProperty("source", SOURCES.get(sourceIndex));
            // Volume may range from 0 to 16, and pitch from 0.01 to 4.
            result.addProperty("volume", decimal(volume, 0D, 16D));
            result.addProperty("pitch", decimal(pitch, 0.01D, 4D));
        } else {
            var text = new LocalizedTextDraft(
                    EditorTextEscapes.decodeMultiline(
                            literal.m_94155_()),
                    translation.m_94155_().strip(),
                    parseColor(),
                    bold,
                    italic);
            // The cue is rejected when the text's fallbackText is blank.
            if (text.fallbackText().isBlank()) {
                throw new IllegalArgumentException("text");
            }
            var mode = MODES.get(modeIndex);
            result.addProperty("mode", mode);
            result.add("text", text.toJson());
            var sub = subtitle.m_94155_().strip();
            // The subtitle is written only in title mode with non-blank input. Otherwise it is
            // removed, so a copied old subtitle does not persist.
            if (mode.equals("title") && !sub.isBlank()) {
                // "@menu.title" becomes a translation key "menu.title" with no colour and no
                // styling. Any other input is stored as decoded literal text.
                result.add("subtitle", (sub.startsWith("@")
                        ? new LocalizedTextDraft(
                                "", sub.substring(1), java.util.Optional.empty(),
                                false, false)
                        : LocalizedTextDraft.literal(
                                EditorTextEscapes
                                        .decodeMultiline(sub))).toJson());
            } else result.remove("subtitle");
            // All three timings are written in every text mode, even when their boxes are hidden,
            // so hidden boxes must still hold valid numbers. Fades may be 0 to 1200 and stay 0 to
            // 12000.
            result.addProperty("fadeInTicks", integer(fadeIn, 0, 1200));
            result.addProperty("stayTicks", integer(stay, 0, 12000));
            result.addProperty("fadeOutTicks", integer(fadeOut, 0, 1200));
        }
        return result;
    }

    /**
     * An empty box means no colour. Text that tryParseColor rejects throws, which save reports as
     * an invalid value.
     */
    private Optional<Integer> parseColor() {
        var raw = color.m_94155_().strip();
        if (raw.isBlank()) return Optional.empty();
        var parsed = RarityDraft.tryParseColor(raw);
        if (parsed == null) throw new IllegalArgumentException("color");
        return Optional.of(parsed);
    }

    /**
     * Surrounding spaces are stripped, so " 40 " gives 40. Blank or non-numeric text throws
     * NumberFormatException, and an atTick of 2401 fails the range check.
     */
    private int integer(EditBox box, int min, int max) {
        var value = Integer.parseInt(box.m_94155_().strip());
        if (value < min || value > max) throw new IllegalArgumentException("range");
        return value;
    }

    private double decimal(EditBox box, double min, double max) {
        var value = Double.parseDouble(box.m_94155_().strip());
        // "NaN" and "Infinity" parse but fail isFinite. A pitch of "0" is refused because it is
        // below 0.01.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException("range");
        }
        return value;
    }

    private String value(String key, String fallback) {
        try {
            // Falls back when the key is missing, or when getAsString throws because the stored
            // element is not a plain value.
            return draft.has(key) ? draft.get(key).getAsString() : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order is background, panel, widgets, title and labels, with the popup last so it
        // sits on top of everything.
        m_280273_(graphics);
        var w = Math.min(680, f_96543_ - 32);
        var x = (f_96543_ - w) / 2;
        EditorTheme.panel(graphics, x - 7, 24, w + 14, Math.min(f_96544_ - 56, 230));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        label(graphics, x, 40, "cue_at_tick");
        if (type.equals("play_sound")) {
            label(graphics, x, 96, "sound");
            label(graphics, x, 160, "volume_pitch");
        } else if (section == 0) {
            // The hint is drawn only on screens taller than 255 pixels.
            if (f_96544_ > 255) graphics.m_280614_(f_96547_, Component.m_237115_(
                            "screen.talent_editor.presentation.cue_text_hint"),
                    x, 218, -6639676, false);
        } else {
            var mode = MODES.get(modeIndex);
            label(graphics, x, 96, mode.equals("title") ? "title_times"
                    : mode.equals("chat") ? "chat_hold" : "action_bar_hold");
            label(graphics, x, 148, mode.equals("chat") ? "chat_hold_help" : "timing_help");
        }
        if (!status.isBlank()) {
            // The message is fitted to width w and drawn just below the top of the panel.
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, w), x, 27, -34953, false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The open popup gets each input first and stops it from reaching the widgets behind it.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters are swallowed while the popup is open, so text boxes behind it receive
        // nothing.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void label(GuiGraphics graphics, int x, int y, String key) {
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "screen.talent_editor.presentation." + key), x, y, -6639676, false);
    }

    private void close() {
        // Returns to the parent without saving. Only save writes to the talent draft before
        // calling this.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        close();
    }
}

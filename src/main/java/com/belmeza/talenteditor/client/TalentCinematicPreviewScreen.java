/*
 * Builds and plays a looping, client-side preview of a talent draft's presentation cues. The
 * acquire cues always play, and the synthesize cues are added when that phase is previewed; all of
 * them are merged and sorted by start tick. The constructor fixes the cue list, the loop length
 * and the camera distance. Setup saves the camera mode once and starts playback. Each tick call
 * drives playAt, which applies at most one body transform, starts sounds and emits particle waves,
 * and rendering draws the clock, the progress bar and the message overlays from the same age
 * counter. restart and m_7861_ share the cleanup of sounds and the transform, and m_7861_ also
 * puts back the saved camera mode.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.ParticleTint;
import com.belmeza.talenteditor.domain.PresentationChatTiming;
import com.belmeza.talenteditor.domain.PresentationTransformAction;
import com.belmeza.talenteditor.network.ParticleWavePacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;

final class TalentCinematicPreviewScreen extends EditorScreen {
    private final Screen parent;
    /**
     * Sorted by atTick and immutable. Every scan in playAt and renderMessages relies on this
     * order, so when several transform, title or action-bar cues match, the latest-starting one
     * wins.
     */
    private final List<Cue> cues;
    /**
     * Every sound started by playSound, kept so stopSounds can halt them. The tick method also
     * checks this list to keep counting past totalTicks while any sound still passes the sound
     * manager's m_120403_ check.
     */
    private final List<SoundInstance> playing = new ArrayList<>();
    private final RandomSource random = RandomSource.m_216327_();
    /**
     * Loop length in ticks, clamped to the range 60 to 16000.
     */
    private final int totalTicks;
    private final double cameraDistance;
    /**
     * True when the acquire phase has no show_message cue; a built-in acquired chat line then
     * shows for the first 200 ticks.
     */
    private final boolean defaultAcquireMessage;
    /**
     * True only when previewing the synthesize phase with no show_message cue there; a built-in
     * completion title then shows for the first 100 ticks.
     */
    private final boolean defaultSynthesisTitle;
    private final Component talentName;
    /**
     * Next tick to play. Rendering reads it too, so it also drives the clock, the progress bar and
     * the message timing.
     */
    private int age;
    private boolean paused;
    private CameraType originalCamera;
    /**
     * Prevents a later setup call from saving again, which would store the third-person mode
     * forced by this screen instead of the player's own mode.
     */
    private boolean cameraCaptured;
    private Button pauseButton;
    private Button cameraButton;

    /**
     * Example: one particle cue at tick 10 lasting 40 ends at 50, and with no acquire message cue
     * the ending becomes max(50, 200) = 200, so totalTicks = max(60, min(16000, 230)) = 230. Any
     * cue time outside 0 to 2400, or a camera distance outside 2 to 16, throws and the screen is
     * never built.
     */
    TalentCinematicPreviewScreen(Screen parent, TalentDraft draft, TalentDraft.PresentationPhase phase) {
        super(Component.m_237115_("screen.talent_editor.presentation.preview_full_title"));
        this.parent = parent;
        List<Cue> values = new ArrayList<>();
        collect(draft, TalentDraft.PresentationPhase.ACQUIRE, values);
        if (phase == TalentDraft.PresentationPhase.SYNTHESIZE) {
            collect(draft, TalentDraft.PresentationPhase.SYNTHESIZE, values);
        }
        // List.sort is stable, so at the same tick the acquire cues stay ahead of the synthesize
        // cues.
        values.sort(Comparator.comparingInt(Cue::atTick));
        cues = List.copyOf(values);
        defaultAcquireMessage = draft.presentationCues(TalentDraft.PresentationPhase.ACQUIRE).stream()
                .noneMatch(row -> row.type().equals("show_message"));
        defaultSynthesisTitle = phase == TalentDraft.PresentationPhase.SYNTHESIZE
                && draft.presentationCues(TalentDraft.PresentationPhase.SYNTHESIZE).stream()
                    .noneMatch(row -> row.type().equals("show_message"));
        talentName = Component.m_237113_(draft.name());
        // With no cues the cue ending is 0, and only the built-in messages can lengthen the loop.
        int ending = Math.max(cues.stream().mapToInt(Cue::endTick).max().orElse(0),
                defaultAcquireMessage ? 200 : 0);
        ending = Math.max(ending, defaultSynthesisTitle ? 100 : 0);
        // Adds a 30-tick tail after the last effect before the loop restarts.
        totalTicks = Math.max(60, Math.min(16000, ending + 30));
        // Only particle cues set the distance, and the largest value wins; a particle cue without
        // the key counts as 4.0.
        cameraDistance = cues.stream()
                .filter((Cue cue) -> cue.type.equals("spawn_particles"))
                .mapToDouble((Cue cue) -> number(cue.json, "previewCameraDistance", 4.0))
                .max()
                .orElse(4.0);
        // isFinite also rejects NaN, which would slip past both range comparisons.
        if (!Double.isFinite(cameraDistance) || cameraDistance < 2.0 || cameraDistance > 16.0) {
            throw new IllegalArgumentException("Invalid preview camera distance");
        }
    }

    /**
     * Reads each row's action JSON through advancedAction and appends it as a Cue. A missing or
     * non-numeric atTick becomes 0, and fractional values are truncated.
     */
    private static void collect(TalentDraft draft, TalentDraft.PresentationPhase phase, List<Cue> result) {
        TalentDraft.AdvancedActionLocation location = phase == TalentDraft.PresentationPhase.ACQUIRE
                ? TalentDraft.AdvancedActionLocation.ON_ACQUIRE
                : TalentDraft.AdvancedActionLocation.ON_SYNTHESIZE;
        for (TalentDraft.AdvancedActionRow row : draft.presentationCues(phase)) {
            JsonObject action = draft.advancedAction(location, -1, row.rawIndex());
            int tick = (int) number(action, "atTick", 0);
            if (tick < 0 || tick > 2400) {
                throw new IllegalArgumentException("Invalid cue time");
            }
            result.add(new Cue(row.type(), tick, action));
        }
    }

    @Override
    protected void m_7856_() {
        // Four buttons share a strip of up to 620 px, 30 px above the bottom, with 4 px gaps. The
        // back button takes the remainder, so on a 400 px screen w = 376, each button is 91 px,
        // and back gets 376 - 285 = 91.
        int w = Math.min(620, this.f_96543_ - 24), x = (this.f_96543_ - w) / 2, y = this.f_96544_ - 30;
        int width = (w - 12) / 4;
        this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.particles.preview_replay"), b -> this.restart())
                .m_252987_(x, y, width, 20).m_253136_());
        // Starts with an empty label; updateButtons fills in pause or resume.
        this.pauseButton = this.m_142416_(EditorWidgets.button(Component.m_237119_(), b -> {
            this.paused = !this.paused;
            updateButtons();
        }).m_252987_(x + width + 4, y, width, 20).m_253136_());
        // Flips between the back and front third-person views; any other mode switches to back.
        this.cameraButton = this.m_142416_(EditorWidgets.button(Component.m_237119_(), b -> {
            if (this.f_96541_ == null) return;
            this.f_96541_.f_91066_.m_92157_(
                    this.f_96541_.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                            ? CameraType.THIRD_PERSON_FRONT
                            : CameraType.THIRD_PERSON_BACK);
            updateButtons();
        }).m_252987_(x + (width + 4) * 2, y, width, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), b -> close())
                .m_252987_(x + (width + 4) * 3, y, w - (width + 4) * 3, 20).m_253136_());
        // Runs only on the first setup with a client present: it saves the current mode, applies
        // the preview distance, forces the back view and starts from tick 0.
        if (!cameraCaptured && this.f_96541_ != null) {
            originalCamera = this.f_96541_.f_91066_.m_92176_();
            cameraCaptured = true;
            ParticlePreviewCameraDistance.activate(cameraDistance);
            this.f_96541_.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            this.restart();
        }
        updateButtons();
    }

    /**
     * The camera label reads front only for THIRD_PERSON_FRONT, matching the toggle above.
     */
    private void updateButtons() {
        if (this.pauseButton != null) {
            this.pauseButton.m_93666_(Component.m_237115_(this.paused
                    ? "screen.talent_editor.particles.preview_resume" : "screen.talent_editor.particles.preview_pause"));
        }
        if (this.cameraButton != null && this.f_96541_ != null) {
            this.cameraButton.m_93666_(Component.m_237115_(
                    this.f_96541_.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT
                            ? "screen.talent_editor.particles.preview_camera_front"
                            : "screen.talent_editor.particles.preview_camera_back"));
        }
    }

    /**
     * Clearing the transform first keeps a hold-mode transform from the previous loop from
     * lingering. Tick 0 plays immediately and age becomes 1, so the next tick call continues at
     * tick 1.
     */
    private void restart() {
        this.stopSounds();
        this.clearTransform();
        this.age = 0;
        this.paused = false;
        this.playAt(0);
        this.age = 1;
        this.updateButtons();
    }

    /**
     * Does nothing while paused or while f_96541_, its f_91073_ or its f_91074_ is null. Otherwise
     * it plays the current tick, or after totalTicks keeps counting (up to 16000) while a started
     * sound is still active, and then loops by restarting.
     */
    @Override
    public void m_86600_() {
        if (this.paused || this.f_96541_ == null || this.f_96541_.f_91073_ == null || this.f_96541_.f_91074_ == null) {
            return;
        }
        if (this.age < this.totalTicks) {
            this.playAt(this.age++);
        } else if (this.age < 16000 && this.playing.stream()
                .anyMatch(this.f_96541_.m_91106_()::m_120403_)) {
            this.age++;
        } else {
            this.restart();
        }
    }

    /**
     * Picks the last transform cue whose window covers this tick, or any started cue in hold mode,
     * which stays chosen after its duration. For example, a return-mode cue at 20 lasting 40
     * covers ticks 20 to 59; at 60 the transform is cleared unless another cue applies.
     */
    private void playAt(int tick) {
        int particlesThisTick = 0;
        Cue transform = null;
        for (Cue cue : cues) {
            if (cue.type.equals("presentation_transform") && tick >= cue.atTick
                    && (tick - cue.atTick < (int) number(cue.json, "durationTicks", 40.0)
                    || string(cue.json, "positionMode", "return").equals("hold"))) {
                transform = cue;
            }
        }
        if (transform == null) {
            clearTransform();
        } else {
            showTransform(transform, tick);
        }
        // Sounds start only on their exact start tick. A particle cue fires on every interval-th
        // tick within its duration, so duration 20 with interval 4 fires at elapsed 0, 4, 8, 12
        // and 16, and the default duration of 1 fires once.
        for (Cue cue : cues) {
            if (cue.type.equals("play_sound") && cue.atTick == tick) playSound(cue.json);
            if (cue.type.equals("spawn_particles") && tick >= cue.atTick) {
                int elapsed = tick - cue.atTick;
                int duration = (int) number(cue.json, "durationTicks", 1);
                int interval = Math.max(1, (int) number(cue.json, "intervalTicks", 4));
                int count = (int) number(cue.json, "count", 8);
                // The 128-particle cap is per tick across all cues: a cue that would exceed it is
                // skipped whole, but a later, smaller cue may still fit.
                if (elapsed < duration && elapsed % interval == 0
                        && particlesThisTick + count <= 128) {
                    emitParticles(cue.json, elapsed, duration);
                    particlesThisTick += count;
                }
            }
        }
    }

    /**
     * Progress is divided by duration - 1, so the last active tick reaches exactly 1.0; with
     * duration 40, elapsed 39 gives 39/39. Past the window in hold mode, alpha and scale return to
     * 1 while the position factor stays at progress 1.0.
     */
    private void showTransform(Cue cue, int tick) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        int duration = (int) number(cue.json, "durationTicks", 40);
        boolean active = tick - cue.atTick < duration;
        double progress = Math.min(1.0, (double) (tick - cue.atTick) / Math.max(1, duration - 1));
        double alpha = active ? number(cue.json, "alphaFrom", 1.0)
                + (number(cue.json, "alphaTo", 1.0) - number(cue.json, "alphaFrom", 1.0)) * progress : 1.0;
        double scale = active ? number(cue.json, "scaleFrom", 1.0)
                + (number(cue.json, "scaleTo", 1.0) - number(cue.json, "scaleFrom", 1.0)) * progress : 1.0;
        double factor = PresentationTransformAction.positionFactor(
                string(cue.json, "positionMode", "return"), progress);
        ClientVisualState.setPresentation(
                this.f_96541_.f_91074_.m_20148_(), alpha, scale,
                number(cue.json, "offsetX", 0) * factor,
                number(cue.json, "offsetY", 0) * factor,
                number(cue.json, "offsetZ", 0) * factor);
    }

    private void clearTransform() {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            ClientVisualState.clearPresentation(this.f_96541_.f_91074_.m_20148_());
        }
    }

    /**
     * Skips the cue when the id fails to parse or the sound manager returns null for it. An
     * unknown source name falls back to PLAYERS, and Locale.ROOT keeps the uppercasing independent
     * of the default locale.
     */
    private void playSound(JsonObject cue) {
        if (this.f_96541_ == null) return;
        ResourceLocation id = ResourceLocation.m_135820_(string(cue, "sound", ""));
        if (id == null || this.f_96541_.m_91106_().m_120384_(id) == null) return;
        SoundSource source;
        try {
            source = SoundSource.valueOf(string(cue, "source", "players").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            source = SoundSource.PLAYERS;
        }
        SoundInstance sound = new SimpleSoundInstance(id, source,
                (float) number(cue, "volume", 1.0f),
                (float) number(cue, "pitch", 1.0f),
                RandomSource.m_216327_(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        // Recorded before the sound starts, so stopSounds can always reach it.
        this.playing.add(sound);
        this.f_96541_.m_91106_().m_120367_(sound);
    }

    /**
     * Places the wave at the player plus the current transform offset, so particles follow a moved
     * body. The head anchor adds 0.9 of m_20206_, feet a fixed 0.15, and any other value 0.52 of
     * m_20206_.
     */
    private void emitParticles(JsonObject cue, int elapsed, int duration) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        ClientVisualState.PresentationPose pose = ClientVisualState.presentation(
                this.f_96541_.f_91074_.m_20148_());
        double offsetX = pose == null ? 0.0 : pose.x();
        double offsetY = pose == null ? 0.0 : pose.y();
        double offsetZ = pose == null ? 0.0 : pose.z();
        ResourceLocation id = ResourceLocation.m_135820_(string(cue, "particle", ""));
        if (id == null) return;
        double y = this.f_96541_.f_91074_.m_20186_() + offsetY + switch (string(cue, "anchor", "body")) {
            case "feet" -> 0.15;
            case "head" -> this.f_96541_.f_91074_.m_20206_() * 0.9;
            default -> this.f_96541_.f_91074_.m_20206_() * 0.52;
        };
        // Example: duration 21 at elapsed 10 gives progress 0.5, halfway between the from and to
        // alpha, colour and size; a duration of 1 or less stays at the from values.
        double progress = duration <= 1 ? 0.0 : (double) elapsed / (duration - 1);
        float alpha = (float) (number(cue, "alphaFrom", 1.0)
                + (number(cue, "alphaTo", 1.0) - number(cue, "alphaFrom", 1.0)) * progress);
        int color = ParticleTint.at(ParticleTint.parse(string(cue, "colorFrom", "")),
                ParticleTint.parse(string(cue, "colorTo", "")), progress);
        float size = (float) (number(cue, "sizeFrom", 1.0)
                + (number(cue, "sizeTo", 1.0) - number(cue, "sizeFrom", 1.0)) * progress);
        // Each wave gets a fresh value from random.
        ParticleWavePlayback.accept(new ParticleWavePacket(id, string(cue, "motion", "burst"),
                this.f_96541_.f_91074_.m_20185_() + offsetX, y,
                this.f_96541_.f_91074_.m_20189_() + offsetZ, (int) number(cue, "count", 8),
                number(cue, "radius", 0.7), number(cue, "speed", 0.03),
                alpha, elapsed, random.m_188505_(), color,
                (float) number(cue, "hueShiftDegrees", 0.0), size));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws translucent bands across the top 45 px and the bottom 40 px behind the title and
        // buttons.
        graphics.m_280509_(0, 0, this.f_96543_, 45, -1744103647);
        graphics.m_280509_(0, this.f_96544_ - 40, this.f_96543_, this.f_96544_, -1744103647);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280653_(this.f_96547_, Component.m_237110_(
                "screen.talent_editor.presentation.preview_clock",
                Math.min(this.age, this.totalTicks), this.totalTicks, this.cues.size()),
                this.f_96543_ / 2, 20, -6639676);
        int progressWidth = Math.min(360, this.f_96543_ - 40), progressX = (this.f_96543_ - progressWidth) / 2;
        graphics.m_280509_(progressX, 37, progressX + progressWidth, 40, -13220270);
        // Multiplying before dividing keeps the fill from truncating to zero; with a 360 px bar at
        // age 115 of 230, the fill is 180 px.
        graphics.m_280509_(progressX, 37,
                progressX + progressWidth * Math.min(this.age, this.totalTicks) / this.totalTicks,
                40, -8533290);
        renderMessages(graphics);
    }

    /**
     * Only cues that started before the current age count. Because the cues are sorted, a later
     * title or action bar replaces an earlier one, while chat cues pile up as long as each is
     * within its own visible time.
     */
    private void renderMessages(GuiGraphics graphics) {
        Cue title = null, actionBar = null;
        List<Cue> chats = new ArrayList<>();
        for (Cue cue : cues) {
            if (!cue.type.equals("show_message") || cue.atTick >= this.age) continue;
            String mode = string(cue.json, "mode", "chat");
            if (mode.equals("title")) title = cue;
            else if (mode.equals("action_bar")) actionBar = cue;
            else if (this.age - cue.atTick < chatDuration(cue.json)) chats.add(cue);
        }
        if (title != null) {
            int elapsed = this.age - title.atTick;
            int fadeIn = (int) number(title.json, "fadeInTicks", 10);
            int stay = (int) number(title.json, "stayTicks", 70);
            int fadeOut = (int) number(title.json, "fadeOutTicks", 20);
            int total = fadeIn + stay + fadeOut;
            if (elapsed < total) {
                // With the defaults 10, 70 and 20 the total is 100: elapsed 5 gives fade 0.5,
                // elapsed 90 gives (100 - 90) / 20 = 0.5, and alpha never drops below 4.
                double fade = fadeIn > 0 && elapsed < fadeIn ? (double) elapsed / fadeIn
                        : fadeOut > 0 && elapsed > fadeIn + stay ? (double) (total - elapsed) / fadeOut : 1.0;
                int alpha = Math.max(4, Math.min(255, (int) (fade * 255)));
                Component text = LocalizedTextDraft.parse(title.json.get("text")).component();
                List<FormattedCharSequence> lines = new ArrayList<>(this.f_96547_.m_92923_(text,
                        Math.max(1, this.f_96543_ - 40)));
                if (title.json.has("subtitle")) {
                    // An empty line separates the title from the subtitle.
                    lines.add(FormattedCharSequence.f_13691_);
                    lines.addAll(this.f_96547_.m_92923_(
                            LocalizedTextDraft.parse(title.json.get("subtitle")).component(),
                            Math.max(1, this.f_96543_ - 40)));
                }
                int lineHeight = 9 + 3;
                // Caps the lines to the screen height minus 120 px and centres the block
                // vertically.
                int maxLines = Math.max(1, (this.f_96544_ - 120) / lineHeight);
                if (lines.size() > maxLines) lines = lines.subList(0, maxLines);
                int top = this.f_96544_ / 2 - lines.size() * lineHeight / 2;
                for (int i = 0; i < lines.size(); i++) {
                    graphics.m_280364_(this.f_96547_, lines.get(i), this.f_96543_ / 2,
                            top + i * lineHeight, alpha << 24 | 0xFFFFFF);
                }
            }
        }
        // Shown only while no title cue has started; it fades in over ticks 0 to 10 and out over
        // ticks 80 to 100.
        if (title == null && defaultSynthesisTitle && this.age < 100) {
            double fade = this.age < 10 ? this.age / 10.0 : this.age > 80 ? (100 - this.age) / 20.0 : 1.0;
            int color = Math.max(4, Math.min(255, (int) (fade * 255))) << 24 | 0xFFFFFF;
            graphics.m_280653_(this.f_96547_, Component.m_237115_("message.talent_editor.synthesis_complete"),
                    this.f_96543_ / 2, this.f_96544_ / 2 - 12, color);
            graphics.m_280653_(this.f_96547_, this.talentName, this.f_96543_ / 2, this.f_96544_ / 2 + 9, color);
        }
        // An action bar lasts 60 ticks and shows at most three wrapped lines, stacked upward so
        // the last line sits lowest.
        if (actionBar != null && this.age - actionBar.atTick < 60) {
            List<FormattedCharSequence> lines = this.f_96547_.m_92923_(
                    LocalizedTextDraft.parse(actionBar.json.get("text")).component(),
                    Math.max(1, this.f_96543_ - 40));
            int shown = Math.min(3, lines.size());
            for (int i = 0; i < shown; i++) {
                graphics.m_280364_(this.f_96547_, lines.get(i), this.f_96543_ / 2,
                        this.f_96544_ - 62 - (shown - i - 1) * (9 + 2), -1);
            }
        }
        List<ChatLine> lines = new ArrayList<>();
        int chatWidth = Math.max(1, Math.min(420, this.f_96543_ - 32));
        // The built-in acquired line comes first, then the chat cues in start order, so the newest
        // text sits at the bottom.
        if (defaultAcquireMessage && this.age < 200) {
            addChatLines(lines, Component.m_237110_("message.talent_editor.talent_acquired",
                    this.talentName), chatWidth, PresentationChatTiming.opacity(this.age, 200));
        }
        for (Cue chat : chats) {
            addChatLines(lines, LocalizedTextDraft.parse(chat.json.get("text")).component(),
                    chatWidth, PresentationChatTiming.opacity(this.age - chat.atTick, chatDuration(chat.json)));
        }
        int lineHeight = 9 + 3;
        // Only the newest lines that fit are shown, at most 10, ending 96 px above the bottom.
        int maxLines = Math.min(10, Math.max(1, (this.f_96544_ - 150) / lineHeight));
        int shown = Math.min(maxLines, lines.size());
        int start = lines.size() - shown;
        for (int i = 0; i < shown; i++) {
            ChatLine line = lines.get(start + i);
            int alpha = (int) (line.opacity * 255);
            if (alpha < 4) continue;
            int y = this.f_96544_ - 96 - (shown - i - 1) * lineHeight;
            // The background darkens with the line's opacity, up to 0x90 alpha.
            graphics.m_280509_(8, y - 2, 18 + this.f_96547_.m_92724_(line.text), y + 9 + 2,
                    (int) (line.opacity * 0x90) << 24);
            graphics.m_280649_(this.f_96547_, line.text, 13, y, alpha << 24 | 0xFFFFFF, false);
        }
    }

    private void addChatLines(List<ChatLine> output, Component text, int width, double opacity) {
        for (FormattedCharSequence line : this.f_96547_.m_92923_(text, width)) {
            output.add(new ChatLine(line, opacity));
        }
    }

    /**
     * A cue without stayTicks uses 200 before PresentationChatTiming converts it.
     */
    private static int chatDuration(JsonObject json) {
        return PresentationChatTiming.visibleTicks((int) number(json, "stayTicks", 200));
    }

    private record ChatLine(FormattedCharSequence text, double opacity) {}

    /**
     * Clears the list even without a client, so stale instances never carry into the next loop.
     */
    private void stopSounds() {
        if (this.f_96541_ != null) for (SoundInstance sound : playing) {
            this.f_96541_.m_91106_().m_120399_(sound);
        }
        playing.clear();
    }

    /**
     * Cleanup mirrors the first setup: it drops the sounds, transform and distance override, and
     * restores the saved camera only if it was captured. Resetting the flag lets a later setup
     * save the mode again.
     */
    @Override
    public void m_7861_() {
        this.stopSounds();
        this.clearTransform();
        ParticlePreviewCameraDistance.deactivate();
        if (this.cameraCaptured && this.f_96541_ != null) {
            this.f_96541_.f_91066_.m_92157_(this.originalCamera);
        }
        this.cameraCaptured = false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Returns to the screen that opened this preview; m_7379_ also routes here.
     */
    private void close() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_7379_() {
        close();
    }

    /**
     * A missing key, or a value that fails to convert to a string, yields the fallback.
     */
    private static String string(JsonObject json, String key, String fallback) {
        try { return json.has(key) ? json.get(key).getAsString() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * A missing key, or a value that fails to convert, such as a non-numeric string, yields the
     * fallback instead of throwing.
     */
    private static double number(JsonObject json, String key, double fallback) {
        try { return json.has(key) ? json.get(key).getAsDouble() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * endTick is used only to size the loop and repeats the defaults playback uses: a title with
     * default timings ends 10 + 70 + 20 = 100 ticks after its start, an action bar 60, a chat
     * after its visible time, and sounds or any other type 20.
     */
    private record Cue(String type, int atTick, JsonObject json) {
        int endTick() {
            return atTick + switch (type) {
                case "spawn_particles" ->
                        (int) TalentCinematicPreviewScreen.number(json, "durationTicks", 1.0);
                case "presentation_transform" ->
                        (int) TalentCinematicPreviewScreen.number(json, "durationTicks", 40.0);
                case "show_message" -> TalentCinematicPreviewScreen.string(json, "mode", "chat")
                        .equals("title") ? (int) (TalentCinematicPreviewScreen.number(json, "fadeInTicks", 10.0)
                        + TalentCinematicPreviewScreen.number(json, "stayTicks", 70.0)
                        + TalentCinematicPreviewScreen.number(json, "fadeOutTicks", 20.0))
                        : TalentCinematicPreviewScreen.string(json, "mode", "chat")
                        .equals("action_bar") ? 60
                        : TalentCinematicPreviewScreen.chatDuration(json);
                default -> 20;
            };
        }
    }
}

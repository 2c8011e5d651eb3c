/*
 * Shows a local preview of a presentation draft: while previewSound is still null, building the
 * widgets tries to play the draft's sound, and each frame draws a panel with a sound status line
 * and the message laid out for the draft's mode. Mode "title" draws the main text, an optional
 * subtitle and the timing values centred; "action_bar" draws the main text over a strip near the
 * panel bottom; any other mode is drawn as left-aligned chat lines. The soundResource and
 * previewSound fields link the sound start, the status line and m_7861_, which stops the sound and
 * clears the field. The back button and m_7379_ both return to the parent screen.
 */
package com.belmeza.talenteditor.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;

public final class TalentPresentationPreviewScreen extends Screen {
    private final Screen parent;
    private final TalentDraft.PresentationDraft draft;
    /**
     * Starts EMPTY, so if the sound is enabled but was never inspected, renderSoundState shows the
     * missing line, because only AVAILABLE counts as found.
     */
    private ClientResourceDiagnostics.Result soundResource =
            new ClientResourceDiagnostics.Result(ClientResourceDiagnostics.State.EMPTY, null);
    /**
     * Holds the one instance this screen started so m_7861_ can stop exactly it; null means
     * nothing has been started.
     */
    private SoundInstance previewSound;

    public TalentPresentationPreviewScreen(Screen parent, TalentDraft.PresentationDraft draft) {
        super(Component.m_237115_("screen.talent_editor.presentation.preview_title"));
        this.parent = parent;
        this.draft = draft;
    }

    @Override
    protected void m_7856_() {
        // A 110-wide button at f_96543_ / 2 - 55 is centred; for example, with f_96543_ 400 it
        // spans x 145 to 255.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> returnParent())
                .m_252987_(this.f_96543_ / 2 - 55, this.f_96544_ - 30, 110, 20)
                .m_253136_());
        // The preview sound is started the first time the widgets are built, so it plays as soon as
        // the screen opens.
        if (this.previewSound == null) previewSound();
    }

    private void previewSound() {
        // Returning here leaves soundResource untouched, so a disabled sound never triggers an
        // inspection.
        if (!this.draft.soundEnabled() || this.f_96541_ == null) return;
        // The predicate reports whether m_120384_ finds the id, and the resulting state gates
        // playback and picks the status line.
        this.soundResource = ClientResourceDiagnostics.inspect(this.draft.sound().toString(),
                id -> this.f_96541_.m_91106_().m_120384_(id) != null);
        if (!this.soundResource.present()) return;
        SoundSource source;
        try {
            // Unknown names fall back to PLAYERS: "music" becomes MUSIC, while "foo" throws and
            // lands in the catch. Locale.ROOT keeps the upper-casing independent of the user's
            // locale.
            source = SoundSource.valueOf(this.draft.soundSource().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            source = SoundSource.PLAYERS;
        }
        // Volume and pitch are narrowed to float, and Attenuation.NONE keeps the origin position
        // from lowering the loudness.
        this.previewSound = new SimpleSoundInstance(this.draft.sound(), source,
                (float) this.draft.volume(), (float) this.draft.pitch(), RandomSource.m_216327_(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
        this.f_96541_.m_91106_().m_120367_(this.previewSound);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // The panel is at most 680 wide with a 16-pixel margin each side; for example, with
        // f_96543_ 500 it is 468 wide at x 16.
        int panelWidth = Math.min(680, this.f_96543_ - 32);
        int panelX = (this.f_96543_ - panelWidth) / 2;
        int panelY = 24;
        int panelBottom = this.f_96544_ - 42;
        // The height is clamped to at least 1 for very short screens where panelBottom is not
        // below panelY.
        EditorTheme.panel(graphics, panelX, panelY, panelWidth, Math.max(1, panelBottom - panelY));
        // Called after the panel so the widgets draw over it, and before the text so the text
        // stays on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 16777215);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("screen.talent_editor.presentation.preview_local_only"),
                this.f_96543_ / 2, panelY + 10, -7101252);
        renderSoundState(graphics, panelX + 12, panelY + 28, panelWidth - 24);
        // With the message off, one centred hint replaces the preview, worded by whether the sound
        // is on.
        if (!this.draft.messageEnabled()) {
            graphics.m_280653_(this.f_96547_, this.draft.soundEnabled()
                            ? Component.m_237115_("screen.talent_editor.presentation.preview_sound_only")
                            : Component.m_237115_("screen.talent_editor.presentation.preview_empty"),
                    this.f_96543_ / 2, (panelY + panelBottom) / 2, -7101252);
            return;
        }
        Component main = this.draft.text().component();
        Component subtitle = this.draft.subtitle().component();
        String mode = this.draft.mode();
        if (mode.equals("title")) {
            // The main text is centred 18 above the panel middle and the subtitle 15 below it.
            renderCenteredLines(graphics, main, panelX + 22, panelWidth - 44, (panelY + panelBottom) / 2 - 18, -1);
            if (this.draft.subtitleEnabled()) {
                renderCenteredLines(graphics, subtitle, panelX + 30, panelWidth - 60, (panelY + panelBottom) / 2 + 15, -1);
            }
            graphics.m_280653_(this.f_96547_,
                    Component.m_237110_("screen.talent_editor.presentation.preview_timing",
                            this.draft.fadeInTicks(), this.draft.stayTicks(), this.draft.fadeOutTicks()),
                    this.f_96543_ / 2, panelBottom - 18, -7101252);
            return;
        }
        if (mode.equals("action_bar")) {
            int barY = panelBottom - 48;
            // The strip runs from 6 above barY to 22 below it, framing the wrapped main text.
            graphics.m_280509_(panelX + 20, barY - 6, panelX + panelWidth - 20, barY + 22, Integer.MIN_VALUE);
            renderCenteredLines(graphics, main, panelX + 26, panelWidth - 52, barY, -1);
            return;
        }
        // Every mode other than "title" and "action_bar" falls through to this chat layout.
        int chatY = panelBottom - 68;
        graphics.m_280509_(panelX + 12, chatY - 7, panelX + panelWidth - 12, panelBottom - 8, -1879048192);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.presentation.preview_chat"),
                panelX + 18, chatY - 1, -7101252, false);
        renderLeftLines(graphics, main, panelX + 18, panelWidth - 36, chatY + 12, -1);
    }

    private void renderSoundState(GuiGraphics graphics, int x, int y, int width) {
        Component line;
        int color;
        if (!this.draft.soundEnabled()) {
            line = Component.m_237115_("screen.talent_editor.presentation.preview_sound_disabled");
            color = -7101252;
        } else if (this.soundResource.state() == ClientResourceDiagnostics.State.AVAILABLE) {
            line = Component.m_237110_("screen.talent_editor.resource.sound_available", this.draft.sound());
            color = -8921720;
        } else {
            line = Component.m_237110_("screen.talent_editor.resource.sound_missing", this.draft.sound());
            color = -21931;
        }
        // Single line, truncated to the available width
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(line.getString(), width), x, y, color, false);
    }

    private void renderCenteredLines(GuiGraphics graphics, Component component, int x, int width, int y, int color) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(component, width);
        // Moves the block up by half the height of the extra lines so it centres on y; for
        // example, 3 lines at height 9 start at y - 9.
        int start = y - (Math.max(0, lines.size() - 1) * this.f_96547_.f_92710_ / 2);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            graphics.m_280649_(this.f_96547_, line,
                    x + (width - this.f_96547_.m_92724_(line)) / 2, start + i * this.f_96547_.f_92710_, color, false);
        }
    }

    private void renderLeftLines(GuiGraphics graphics, Component component, int x, int width, int y, int color) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(component, width);
        // Caps the lines to those that fit above f_96544_ - 30, but always at least one; for
        // example, f_96544_ 240 and y 142 give 68 / 9 = 7 lines.
        int available = Math.max(1, (this.f_96544_ - 30 - y) / this.f_96547_.f_92710_);
        for (int i = 0; i < Math.min(lines.size(), available); i++) {
            graphics.m_280649_(this.f_96547_, lines.get(i), x, y + i * this.f_96547_.f_92710_, color, false);
        }
    }

    private void returnParent() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_7861_() {
        // Stops the sound only if one was started, then clears the field so a later m_7856_ can
        // start it again.
        if (this.f_96541_ != null && this.previewSound != null) {
            this.f_96541_.m_91106_().m_120399_(this.previewSound);
        }
        this.previewSound = null;
    }

    @Override
    public void m_7379_() {
        // Takes the same path to the parent as the back button.
        returnParent();
    }
}

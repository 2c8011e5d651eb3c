/*
 * Shows the presentation cues of one phase (acquire or synthesize) of the owner's talent draft as
 * a scrollable, numbered timeline, and lets the user add, edit, remove, reorder and preview them.
 * The constructor keeps a copy of the draft. Every edit here and in the child cue screens goes
 * straight into the owner's draft, and close copies the snapshot back unless apply ran first, so
 * cancel and escape undo all of it. Child editors get this screen as their parent, the phase's
 * action location and either a cue's raw index or -1 for a new cue. The selected row index drives
 * edit, remove and move, and updateButtons keeps the button flags in step with it and with the
 * phase.
 */
package com.belmeza.talenteditor.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class TalentPresentationTimelineScreen extends EditorScreen {
    /**
     * Height of one timeline row in pixels; render uses it to place rows and the click handler
     * uses it to map a y position back to a row, so both stay aligned.
     */
    private static final int ROW = 22;
    private final Screen parent;
    private final TalentEditScreen owner;
    /**
     * Snapshot taken when the screen opens; close restores the owner's draft from it unless
     * applied is set.
     */
    private final TalentDraft original;
    private TalentDraft.PresentationPhase phase;
    private boolean applied;
    /**
     * Row position within cues() for the current phase, not the raw action index; it can point
     * past the end, so readers clamp it.
     */
    private int selected;
    /**
     * First visible row; the mouse wheel only bounds it at zero, and render bounds it from above.
     */
    private int scroll;
    private Button edit;
    private Button remove;
    private Button up;
    private Button down;
    private Button acquirePhaseButton;
    private Button synthesisPhaseButton;
    /**
     * Message from a failed preview, drawn in red above the lower buttons.
     */
    private String status = "";
    /**
     * Popup for choosing a cue type; it gets the first chance at clicks, scrolls and keys.
     */
    private final EditorOptionPopup options = new EditorOptionPopup();

    TalentPresentationTimelineScreen(
            Screen parent,
            TalentEditScreen owner,
            TalentDraft.PresentationPhase phase
    ) {
        super(Component.m_237115_("screen.talent_editor.presentation.timeline_title"));
        this.parent = parent;
        this.owner = owner;
        this.original = owner.draft().copy();
        this.phase = phase;
    }

    @Override
    protected void m_7856_() {
        // Content width is capped at 700 with a 16-pixel margin each side and centred; render and
        // the click handler repeat this formula and must stay in step.
        var w = Math.min(700, this.f_96543_ - 32);
        var x = (this.f_96543_ - w) / 2;
        var gap = 6;
        // The second phase tab takes the remainder so odd widths still fill: w=700 gives 347 and
        // 347, w=401 gives 197 and 198.
        var phaseWidth = (w - gap) / 2;
        this.acquirePhaseButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.presentation.phase.acquire"),
                b -> this.selectPhase(TalentDraft.PresentationPhase.ACQUIRE)
        ).m_252987_(x, 27, phaseWidth, 20).m_253136_());
        this.synthesisPhaseButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.presentation.phase.synthesize"),
                b -> this.selectPhase(TalentDraft.PresentationPhase.SYNTHESIZE)
        ).m_252987_(x + phaseWidth + gap, 27, w - phaseWidth - gap, 20).m_253136_());
        this.acquirePhaseButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "screen.talent_editor.presentation.acquire_help")));
        this.synthesisPhaseButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "screen.talent_editor.presentation.synthesize_help")));
        var thirdWidth = (w - gap * 2) / 3;
        // Add cue opens a popup whose third choice opens a second popup for particles or a
        // transform; every path calls openCue with -1, meaning a new cue.
        this.m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr("add_cue"), b -> this.options.open(
                EditorDefinitionScreen.tr("add_cue"),
                List.of(
                        Component.m_237115_("screen.talent_editor.presentation.add_text"),
                        Component.m_237115_("screen.talent_editor.presentation.add_sound"),
                        EditorDefinitionScreen.tr("advanced_cue")
                ),
                0,
                index -> {
                    // Choice 0 is a text message cue and choice 1 a sound cue.
                    if (index < 2) {
                        this.openCue(index == 0 ? "show_message" : "play_sound", -1);
                    } else {
                        this.options.open(
                                EditorDefinitionScreen.tr("advanced_cue"),
                                List.of(
                                        Component.m_237115_("screen.talent_editor.presentation.add_particles"),
                                        Component.m_237115_("screen.talent_editor.presentation.add_transform")
                                ),
                                0,
                                advanced -> this.openCue(advanced == 0 ? "spawn_particles" : "presentation_transform", -1),
                                this.f_96544_
                        );
                    }
                },
                this.f_96544_
        )).m_252987_(x, 54, w, 20).m_253136_());
        // Edit, Remove and Preview share the row 55 above the bottom; Preview takes the remainder,
        // so with w=700 the first two are 229 wide and Preview is 230.
        var lower = this.f_96544_ - 55;
        this.edit = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.advanced_actions.edit"),
                b -> this.editSelected()
        ).m_252987_(x, lower, thirdWidth, 20).m_253136_());
        this.remove = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.advanced_actions.remove"),
                b -> this.removeSelected()
        ).m_252987_(x + thirdWidth + gap, lower, thirdWidth, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.presentation.preview_full"),
                b -> this.preview()
        ).m_252987_(x + (thirdWidth + gap) * 2, lower, w - (thirdWidth + gap) * 2, 20).m_253136_());
        // Four slots, left to right: Cancel, Up, Down, Apply. Apply takes the remainder. With
        // w=700, quarterWidth=170 and Apply is 172 wide.
        var quarterWidth = (w - gap * 3) / 4;
        this.down = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.advanced_actions.down"),
                b -> this.move(1)
        ).m_252987_(x + (quarterWidth + gap) * 2, this.f_96544_ - 28, quarterWidth, 20).m_253136_());
        this.up = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.advanced_actions.up"),
                b -> this.move(-1)
        ).m_252987_(x + quarterWidth + gap, this.f_96544_ - 28, quarterWidth, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), b -> this.close())
                .m_252987_(x, this.f_96544_ - 28, quarterWidth, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.presentation.apply"),
                EditorTheme.Tone.PRIMARY,
                b -> this.apply()
        ).m_252987_(x + (quarterWidth + gap) * 3, this.f_96544_ - 28, w - (quarterWidth + gap) * 3, 20).m_253136_());
        // Sets the first button flags now that every button exists.
        this.updateButtons();
    }

    private void selectPhase(TalentDraft.PresentationPhase next) {
        // Clicking the current phase keeps scroll and selection as they are.
        if (this.phase == next) return;
        this.phase = next;
        // The other phase has its own cue list, so the old scroll and selection would point at
        // unrelated rows.
        this.scroll = 0;
        this.selected = 0;
        this.updateButtons();
    }

    /**
     * Maps the phase to the action location that child screens and the draft calls use to store
     * its cues.
     */
    private TalentDraft.AdvancedActionLocation location() {
        return this.phase == TalentDraft.PresentationPhase.ACQUIRE
                ? TalentDraft.AdvancedActionLocation.ON_ACQUIRE
                : TalentDraft.AdvancedActionLocation.ON_SYNTHESIZE;
    }

    private List<TalentDraft.AdvancedActionRow> cues() {
        return this.owner.draft().presentationCues(this.phase);
    }

    private void updateButtons() {
        // Does nothing until the buttons have been created.
        if (this.edit == null) return;
        var rows = this.cues();
        this.edit.f_93623_ = !rows.isEmpty();
        this.remove.f_93623_ = !rows.isEmpty();
        // Up needs a row above and Down a row below; with 3 rows and row 2 selected, Up is on and
        // Down is off.
        this.up.f_93623_ = this.selected > 0 && this.selected < rows.size();
        this.down.f_93623_ = this.selected >= 0 && this.selected + 1 < rows.size();
        // The tab of the phase already shown has its flag off.
        if (this.acquirePhaseButton != null) {
            this.acquirePhaseButton.f_93623_ = this.phase != TalentDraft.PresentationPhase.ACQUIRE;
        }
        if (this.synthesisPhaseButton != null) {
            this.synthesisPhaseButton.f_93623_ = this.phase != TalentDraft.PresentationPhase.SYNTHESIZE;
        }
    }

    /**
     * A rawIndex of -1 creates a new cue; any type other than particles or transform goes to the
     * generic cue screen, which receives the type string.
     */
    private void openCue(String type, int rawIndex) {
        if (this.f_96541_ == null) return;
        if (type.equals("spawn_particles")) {
            this.f_96541_.m_91152_(new TalentParticleActionScreen(
                    this,
                    this.owner,
                    this.location(),
                    -1,
                    rawIndex
            ));
        } else if (type.equals("presentation_transform")) {
            this.f_96541_.m_91152_(new TalentPresentationTransformScreen(
                    this,
                    this.owner,
                    this.location(),
                    rawIndex
            ));
        } else {
            this.f_96541_.m_91152_(
                    new TalentPresentationCueScreen(this, this.owner, this.location(), rawIndex, type)
            );
        }
    }

    private void editSelected() {
        var rows = this.cues();
        if (rows.isEmpty()) return;
        // The selection is clamped to the last row in case it points past the end.
        var row = rows.get(Math.min(this.selected, rows.size() - 1));
        this.openCue(row.type(), row.rawIndex());
    }

    private void removeSelected() {
        var rows = this.cues();
        if (rows.isEmpty()) return;
        // The draft is addressed by the row's raw index, not by the row position in the timeline.
        this.owner.draft().removeAdvancedAction(
                this.location(),
                -1,
                rows.get(Math.min(this.selected, rows.size() - 1)).rawIndex()
        );
        // Keeps the selection on a real row: with 3 rows and row 2 selected, removal leaves 2 rows
        // and selects row 1; an empty list gives 0.
        this.selected = Math.min(this.selected, Math.max(0, this.cues().size() - 1));
        // The draft changed, so stored validation state is cleared.
        ClientEditorState.clearValidation();
        this.updateButtons();
    }

    private void move(int direction) {
        var rows = this.cues();
        // An out-of-range selection makes the call a no-op.
        if (this.selected < 0 || this.selected >= rows.size()) return;
        this.owner.draft().movePresentationCue(this.phase, rows.get(this.selected).rawIndex(), direction);
        // The selection follows the moved cue; the buttons only offer a move that has a neighbour,
        // so it stays in range.
        this.selected += direction;
        ClientEditorState.clearValidation();
        this.updateButtons();
    }

    private void preview() {
        // Preview is skipped unless the client, f_91073_ and f_91074_ are all present.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || this.f_96541_.f_91074_ == null) return;
        try {
            this.f_96541_.m_91152_(new TalentCinematicPreviewScreen(
                    this,
                    this.owner.draft(),
                    this.phase
            ));
        } catch (RuntimeException exception) {
            // A failure building the preview is shown as status; a null message is skipped by
            // render's null check.
            this.status = exception.getMessage();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        var w = Math.min(700, this.f_96543_ - 32);
        var x = (this.f_96543_ - w) / 2;
        // The panel height never drops below 1 on very short windows.
        EditorTheme.panel(graphics, x - 7, 24, w + 14, Math.max(1, this.f_96544_ - 87));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        var gap = 6;
        var phaseWidth = (w - gap) / 2;
        // Highlights the active phase tab with the same geometry init used for the two buttons.
        EditorTheme.selectedTab(
                graphics,
                this.phase == TalentDraft.PresentationPhase.ACQUIRE ? x : x + phaseWidth + gap,
                27,
                this.phase == TalentDraft.PresentationPhase.ACQUIRE ? phaseWidth : w - phaseWidth - gap
        );
        var rows = this.cues();
        // Rows fill the band from y=84 to 66 above the bottom; a height of 300 gives (234-84)/22 =
        // 6 visible rows.
        var top = 84;
        var bottom = this.f_96544_ - 66;
        var visible = Math.max(1, (bottom - top) / ROW);
        // Bounds scroll so the last page stays full: 10 rows with 6 visible allow a scroll of at
        // most 4.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, rows.size() - visible)));
        for (var visibleIndex = this.scroll; visibleIndex < Math.min(rows.size(), this.scroll + visible); visibleIndex++) {
            var row = rows.get(visibleIndex);
            // The cue JSON is fetched by raw index on every frame, so changes made in child
            // screens show at once.
            var cue = this.owner.draft().advancedAction(this.location(), -1, row.rawIndex());
            var y = top + (visibleIndex - this.scroll) * ROW;
            if (visibleIndex == this.selected) {
                graphics.m_280509_(x, y - 2, x + w, y + 17, 0x7050A0E8);
            }
            var label = Component.m_237115_(
                    "screen.talent_editor.presentation.cue." + row.type()
            ).getString();
            // A cue without atTick is shown at tick 0.
            var tick = cue.has("atTick") ? cue.get("atTick").getAsInt() : 0;
            // The detail column depends on the type; the default branch covers text cues and any
            // other type through the localized text's fallback.
            var detail = switch (row.type()) {
                case "play_sound" -> cue.has("sound") ? cue.get("sound").getAsString() : "";
                case "spawn_particles" -> cue.has("particle") ? cue.get("particle").getAsString() : "";
                case "presentation_transform" -> cue.has("durationTicks")
                        ? cue.get("durationTicks").getAsString() + "t" : "";
                default -> cue.has("text")
                        ? LocalizedTextDraft.parse(cue.get("text")).fallbackText() : "";
            };
            // Rows are numbered from 1, giving for example "3.  20t   label   detail".
            var line = visibleIndex + 1 + ".  " + tick + "t   " + label + "   " + detail;
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(line, w - 12), x + 6, y + 2, 0xFFE6EEF7, false);
        }
        if (rows.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.talent_editor.presentation.timeline_empty"), this.f_96543_ / 2, top + 12, 0xFF9AAFC4);
        }
        if (this.status != null && !this.status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, w), x, this.f_96544_ - 68, 0xFFF09B9B, false);
        }
        // The popup is drawn last so it covers the timeline.
        this.options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) {
            return true;
        }
        if (button == 0) {
            var w = Math.min(700, this.f_96543_ - 32);
            var x = (this.f_96543_ - w) / 2;
            var top = 84;
            var bottom = this.f_96544_ - 66;
            if (mouseX >= x && mouseX < x + w && mouseY >= top && mouseY < bottom) {
                // Converts the y offset to a row: with scroll 0, mouseY 130 gives (130-84)/22 = 2.
                var index = this.scroll + (int)((mouseY - top) / ROW);
                // Clicks below the last row fall through to the default handling.
                if (index < this.scroll + Math.max(1, (bottom - top) / ROW) && index < this.cues().size()) {
                    this.selected = index;
                    this.updateButtons();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.options.mouseScrolled(delta, this.f_96544_)) return true;
        // Each wheel step moves 3 rows whatever its size, since only the sign is used; the upper
        // bound is applied at the next render.
        this.scroll = Math.max(0, this.scroll - (int)Math.signum(delta) * 3);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys go to the popup first and only reach the screen when it does not consume them.
        return this.options.keyPressed(keyCode, this.f_96544_) || super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, typed characters are swallowed.
        return this.options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void apply() {
        // Must be set before close, otherwise close would restore the snapshot and drop the edits.
        this.applied = true;
        this.owner.presentationApplied();
        this.close();
    }

    private void close() {
        // Unapplied edits, including those made in child screens, are undone by copying the
        // snapshot back.
        if (!this.applied) this.owner.draft().replaceAllFrom(this.original);
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    /**
     * Escape goes through close, so it also undoes unapplied edits.
     */
    @Override
    public void m_7379_() {
        this.close();
    }
}

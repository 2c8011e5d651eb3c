/*
 * Shows one advanced action list of a talent draft as a scrollable numbered list, with buttons to
 * add, edit, remove, reorder, gate and preview its actions. Every read and write goes through
 * owner.draft(), addressed by location, triggerRawIndex and each row's rawIndex, and rows() is
 * re-read on each draw and click so the list follows edits made in child screens. In ON_ACQUIRE
 * and ON_SYNTHESIZE the play_sound, show_message and spawn_particles rows are filtered out, so the
 * selected index counts visible rows while draft edits use raw indices. Child editors are
 * constructed with this screen as their parent, and both the back button and closing switch to
 * returnScreen.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Ordered editor for one of a talent's advanced action lists. */
public final class TalentAdvancedActionListScreen extends EditorScreen {
    /**
     * Vertical pitch of one list row in pixels; drawing, clicking and scrolling all divide the
     * same band from 44 down to height minus 64 by it.
     */
    private static final int ROW_HEIGHT = 19;

    private final Screen returnScreen;
    private final TalentEditScreen owner;
    private final TalentDraft.AdvancedActionLocation location;
    private final int triggerRawIndex;
    /**
     * Index into rows(), the filtered visible list, not a raw action index; it can point past the
     * end after the list shrinks, which is why selectedRow() clamps it.
     */
    private int selected;
    /**
     * First visible row, kept in 0 to max(0, size - visible) by clamp.
     */
    private int scroll;
    private Button editButton;
    private Button removeButton;
    private Button upButton;
    private Button downButton;
    private Button gateButton;
    /**
     * Stays null when the bottom row has three columns, so syncButtons checks it before use.
     */
    private Button previewButton;
    /**
     * Error text drawn above the bottom buttons; blank means nothing is drawn, and a successful
     * row click clears it.
     */
    private String status = "";

    /**
     * triggerRawIndex is passed unchanged to every draft call and child screen; the title key
     * suffix comes from key(location).
     */
    TalentAdvancedActionListScreen(Screen returnScreen, TalentEditScreen owner,
            TalentDraft.AdvancedActionLocation location, int triggerRawIndex) {
        super(Component.m_237115_("screen.talent_editor.advanced_actions.title." + key(location)));
        this.returnScreen = returnScreen;
        this.owner = owner;
        this.location = location;
        this.triggerRawIndex = triggerRawIndex;
    }

    /**
     * Lays out two bottom button rows in a centred column at most 680 pixels wide: add, edit and
     * remove 55 pixels from the bottom, then up, down, optional preview and back 28 pixels from
     * the bottom. The last button in each row takes the leftover width so integer division leaves
     * no gap; for width 680 the top three are (680 - 12) / 3 = 222, 222 and 680 - 456 = 224 wide.
     */
    @Override
    protected void m_7856_() {
        int width = Math.min(680, this.f_96543_ - 32);
        int x = (this.f_96543_ - width) / 2;
        int actionGap = 6;
        int actionWidth = (width - actionGap * 2) / 3;
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.advanced_actions.add"),
                button -> openEditor(-1)).m_252987_(x, this.f_96544_ - 55, actionWidth, 20).m_253136_());
        this.editButton = this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.advanced_actions.edit"),
                button -> editSelected()).m_252987_(x + actionWidth + actionGap, this.f_96544_ - 55, actionWidth, 20).m_253136_());
        this.removeButton = this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.advanced_actions.remove"),
                button -> removeSelected()).m_252987_(x + (actionWidth + actionGap) * 2, this.f_96544_ - 55,
                width - (actionWidth + actionGap) * 2, 20).m_253136_());
        int moveGap = 6;
        // ACTIVE_EFFECTS and the two presentation locations get three columns (up, down, back);
        // every other location gets a fourth for the group preview, and with width 680 each move
        // button is then (680 - 18) / 4 = 165 wide and back gets 680 - 513 = 167.
        int columns = location == TalentDraft.AdvancedActionLocation.ACTIVE_EFFECTS
                || isPresentationLocation() ? 3 : 4;
        int moveWidth = (width - moveGap * (columns - 1)) / columns;
        this.upButton = this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.advanced_actions.up"),
                button -> move(-1)).m_252987_(x, this.f_96544_ - 28, moveWidth, 20).m_253136_());
        this.downButton = this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.advanced_actions.down"),
                button -> move(1)).m_252987_(x + moveWidth + moveGap, this.f_96544_ - 28, moveWidth, 20).m_253136_());
        if (columns == 4) {
            this.previewButton = this.m_142416_(EditorWidgets.button(
                    Component.m_237115_("screen.talent_editor.particles.preview_group"),
                    button -> previewGroup()).m_252987_(x + (moveWidth + moveGap) * 2,
                    this.f_96544_ - 28, moveWidth, 20).m_253136_());
        }
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> returnParent())
                .m_252987_(x + (moveWidth + moveGap) * (columns - 1), this.f_96544_ - 28,
                        width - (moveWidth + moveGap) * (columns - 1), 20).m_253136_());
        // The gate button sits at the top right, 100 pixels wide, and acts only on the selected
        // row.
        this.gateButton = this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.action_gate.open"),
                button -> openGate()).m_252987_(x + width - 100, 8, 100, 20).m_253136_());
        // This condition is the same one that gives four columns above, so the add-particle
        // shortcut appears exactly where the preview button does.
        if (location != TalentDraft.AdvancedActionLocation.ACTIVE_EFFECTS
                && !isPresentationLocation()) {
            this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.particles.add"),
                    button -> openParticleEditor(-1)).m_252987_(x, 8, 108, 20).m_253136_());
        }
        // Runs after every button exists so the enabled states match the current selection.
        syncButtons();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int width = Math.min(680, this.f_96543_ - 32);
        int x = (this.f_96543_ - width) / 2;
        int top = 44;
        int bottom = this.f_96544_ - 64;
        // Panel height is floored at 1 so a very short window never yields a zero or negative
        // height.
        EditorTheme.panel(graphics, x - 7, 27, width + 14, Math.max(1, bottom - 27));
        // Widgets are drawn after the panel and before the list text, so rows paint over both.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280653_(this.f_96547_, Component.m_237115_(
                "screen.talent_editor.advanced_actions.help"), this.f_96543_ / 2,
                28, 0xFF9AAFC4);
        List<TalentDraft.AdvancedActionRow> rows = rows();
        // Number of rows that fit, at least 1; a window 300 high gives (236 - 44) / 19 = 10 rows.
        // Re-clamping scroll every frame keeps it valid after rows are removed elsewhere.
        int visible = Math.max(1, (bottom - top) / ROW_HEIGHT);
        scroll = clamp(scroll, rows.size(), visible);
        for (int index = scroll; index < Math.min(rows.size(), scroll + visible); index++) {
            TalentDraft.AdvancedActionRow row = rows.get(index);
            int y = top + (index - scroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= x && mouseX < x + width
                    && mouseY >= y - 2 && mouseY < y + 15;
            // The selected row gets the stronger highlight; a hovered row gets the lighter one.
            if (index == selected || hovered) {
                graphics.m_280509_(x, y - 2, x + width, y + 15,
                        index == selected ? 0x7050A0E8 : 0x404A90E2);
            }
            // Editable rows show their translated type; others show the raw type after a [JSON]
            // prefix and are drawn grey below.
            Component name = isPresentationRow(row) ? Component.m_237115_(
                    "screen.talent_editor.advanced_actions.presentation_managed")
                    : row.editable()
                    ? Component.m_237115_("screen.talent_editor.advanced_action.type."
                    + row.type()) : Component.m_237113_("[JSON] " + row.type());
            // The raw action object is fetched only to append the marker for actions carrying an
            // enabledWhen or disabledWhen key.
            JsonObject action = owner.draft().advancedAction(location, triggerRawIndex,
                    row.rawIndex());
            String gate = action.has("enabledWhen") || action.has("disabledWhen")
                    ? " " + Component.m_237115_("screen.talent_editor.action_gate.marked")
                    .getString() : "";
            // Row numbers are 1-based, and the text is trimmed to width - 8 to stay inside the
            // panel.
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(
                    index + 1 + ". " + name.getString() + gate, width - 8),
                    x + 4, y, row.editable() ? 0xFFE6EEF7 : 0x909090, false);
        }
        if (rows.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_(
                    "screen.talent_editor.advanced_actions.empty"),
                    this.f_96543_ / 2, top + 10, 0xFF9AAFC4);
        }
        if (!status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, width), x,
                    this.f_96544_ - 73, 0xFFF09B9B, false);
        }
    }

    /**
     * Only left clicks inside the list band are handled here; all others fall through to the
     * widgets via super.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int width = Math.min(680, this.f_96543_ - 32);
            int x = (this.f_96543_ - width) / 2;
            int top = 44;
            int bottom = this.f_96544_ - 64;
            if (mouseX >= x && mouseX < x + width && mouseY >= top - 2 && mouseY < bottom) {
                // This is the same row arithmetic as drawing, using the same 44 and 64 margins.
                // Each row's band starts 2 pixels above its text, as the highlight does.
                int index = scroll + (int) ((mouseY - top + 2) / ROW_HEIGHT);
                // The visible count repeats the render formula, since height - 44 - 64 equals
                // bottom - top. With scroll 0, a click at mouseY 63 gives (63 - 44 + 2) / 19 = 1,
                // the second row.
                if (index < scroll + Math.max(1, (this.f_96544_ - 44 - 64) / ROW_HEIGHT)
                        && index >= 0 && index < rows().size()) {
                    selected = index;
                    status = "";
                    syncButtons();
                    return true;
                }
                // Clicks below the last whole row but still inside the band are consumed so they
                // don't reach widgets underneath; clicks on empty slots within the visible range
                // still go to super.
                if (index >= scroll + Math.max(1, (this.f_96544_ - 44 - 64) / ROW_HEIGHT)) {
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Only the sign of delta is used, so each wheel event moves three rows whatever its magnitude,
     * and a positive delta scrolls toward the top; the event is always reported as handled.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int visible = Math.max(1, (this.f_96544_ - 64 - 44) / ROW_HEIGHT);
        scroll = clamp(scroll - (int) Math.signum(delta) * 3, rows().size(), visible);
        return true;
    }

    /**
     * Queries the draft on every call; in presentation locations the result is a filtered copy, so
     * a position in it differs from the row's rawIndex.
     */
    private List<TalentDraft.AdvancedActionRow> rows() {
        List<TalentDraft.AdvancedActionRow> rows =
                owner.draft().advancedActionRows(location, triggerRawIndex);
        return isPresentationLocation() ? rows.stream()
                .filter(row -> !isPresentationRow(row)).toList() : rows;
    }

    private boolean isPresentationLocation() {
        return location == TalentDraft.AdvancedActionLocation.ON_ACQUIRE
                || location == TalentDraft.AdvancedActionLocation.ON_SYNTHESIZE;
    }

    /**
     * Clamps selected instead of trusting it, so a stale index after removal still picks the last
     * row; returns null only for an empty list.
     */
    private TalentDraft.AdvancedActionRow selectedRow() {
        List<TalentDraft.AdvancedActionRow> rows = rows();
        return rows.isEmpty() ? null : rows.get(Math.max(0, Math.min(selected, rows.size() - 1)));
    }

    /**
     * Recomputes every button's enabled flag from the current selection and row list, and does
     * nothing until the buttons have been created.
     */
    private void syncButtons() {
        if (editButton == null) return;
        TalentDraft.AdvancedActionRow row = selectedRow();
        editButton.f_93623_ = row != null && row.editable();
        // Remove is disabled for the only row of a TRIGGER_ACTIONS list.
        removeButton.f_93623_ = row != null && !isPresentationRow(row)
                && (location != TalentDraft.AdvancedActionLocation.TRIGGER_ACTIONS
                || rows().size() > 1);
        upButton.f_93623_ = row != null && !isPresentationRow(row) && selected > 0;
        downButton.f_93623_ = row != null && !isPresentationRow(row)
                && selected + 1 < rows().size();
        gateButton.f_93623_ = row != null;
        if (previewButton != null) {
            // Preview depends on whether any visible row spawns particles, not on the selection.
            previewButton.f_93623_ = rows().stream()
                    .anyMatch(candidate -> candidate.type().equals("spawn_particles"));
        }
    }

    private void editSelected() {
        TalentDraft.AdvancedActionRow row = selectedRow();
        if (row != null && row.editable()) openEditor(row.rawIndex());
    }

    /**
     * An actionIndex of -1 opens a blank editor for a new action; an existing action whose type,
     * with a leading talent_editor: removed, is spawn_particles goes to the particle editor
     * instead.
     */
    private void openEditor(int actionIndex) {
        if (this.f_96541_ == null) return;
        if (actionIndex >= 0 && owner.draft().advancedAction(location, triggerRawIndex,
                actionIndex).get("type").getAsString().replaceFirst("^talent_editor:", "")
                .equals("spawn_particles")) {
            openParticleEditor(actionIndex);
        } else {
            this.f_96541_.m_91152_(new TalentAdvancedActionScreen(this, owner, location,
                    triggerRawIndex, actionIndex));
        }
    }

    private void openParticleEditor(int actionIndex) {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new TalentParticleActionScreen(this, owner, location,
                    triggerRawIndex, actionIndex));
        }
    }

    /**
     * Collects every visible spawn_particles action in list order and previews them together,
     * returning early when f_96541_ or either of its two fields is null or no such action exists.
     * A RuntimeException while building the preview screen becomes the preview_group_invalid
     * status and this screen stays open.
     */
    private void previewGroup() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null
                || this.f_96541_.f_91074_ == null) return;
        List<JsonObject> particles = new ArrayList<>();
        for (TalentDraft.AdvancedActionRow row : rows()) {
            if (row.type().equals("spawn_particles")) {
                particles.add(owner.draft().advancedAction(location, triggerRawIndex,
                        row.rawIndex()));
            }
        }
        if (particles.isEmpty()) return;
        try {
            this.f_96541_.m_91152_(new TalentParticlePreviewScreen(this, particles));
        } catch (RuntimeException exception) {
            status = Component.m_237115_(
                    "screen.talent_editor.particles.preview_group_invalid").getString();
        }
    }

    private void openGate() {
        TalentDraft.AdvancedActionRow row = selectedRow();
        if (row != null && this.f_96541_ != null) {
            this.f_96541_.m_91152_(new TalentActionGateScreen(this, owner, location,
                    triggerRawIndex, row.rawIndex()));
        }
    }

    /**
     * On success validation is cleared and selection is clamped to the new row count, so removing
     * the last row selects the new last one and emptying the list gives 0. An
     * IllegalStateException from the draft is shown as primary_required, with validation and
     * selection untouched.
     */
    private void removeSelected() {
        TalentDraft.AdvancedActionRow row = selectedRow();
        if (row == null) return;
        try {
            owner.draft().removeAdvancedAction(location, triggerRawIndex, row.rawIndex());
            ClientEditorState.clearValidation();
            selected = Math.max(0, Math.min(selected, rows().size() - 1));
        } catch (IllegalStateException exception) {
            status = Component.m_237115_(
                    "screen.talent_editor.advanced_actions.primary_required").getString();
        }
        syncButtons();
    }

    /**
     * In presentation locations two visible neighbours may have hidden rows between them, so their
     * raw indices are swapped directly; elsewhere the draft shifts the raw entry by offset. The
     * selection then follows the moved row, relying on syncButtons having disabled up at the first
     * row and down at the last.
     */
    private void move(int offset) {
        TalentDraft.AdvancedActionRow row = selectedRow();
        if (row == null) return;
        List<TalentDraft.AdvancedActionRow> visible = rows();
        if (isPresentationLocation() && selected + offset >= 0 && selected + offset < visible.size()) {
            owner.draft().swapAdvancedActions(location, triggerRawIndex, row.rawIndex(),
                    visible.get(selected + offset).rawIndex());
        } else {
            owner.draft().moveAdvancedAction(location, triggerRawIndex, row.rawIndex(), offset);
        }
        selected += offset;
        ClientEditorState.clearValidation();
        syncButtons();
    }

    /**
     * Returns the title translation key suffix; the switch expression has no default, so it must
     * name every constant of the enum to compile.
     */
    private static String key(TalentDraft.AdvancedActionLocation location) {
        return switch (location) {
            case ACTIVE_EFFECTS -> "active_effects";
            case ON_ACQUIRE -> "on_acquire";
            case ON_SYNTHESIZE -> "on_synthesize";
            case ON_REMOVE -> "on_remove";
            case TRIGGER_ACTIONS -> "trigger";
            case TRIGGER_FAILURE_ACTIONS -> "failure";
        };
    }

    /**
     * A null row, or any row outside ON_ACQUIRE and ON_SYNTHESIZE, is never a presentation row.
     */
    private boolean isPresentationRow(TalentDraft.AdvancedActionRow row) {
        return row != null && (location == TalentDraft.AdvancedActionLocation.ON_ACQUIRE
                || location == TalentDraft.AdvancedActionLocation.ON_SYNTHESIZE)
                && (row.type().equals("play_sound") || row.type().equals("show_message")
                || row.type().equals("spawn_particles"));
    }

    /**
     * Bounds value to 0 through size - visible so the last screen stays full; 25 rows with 10
     * visible allow 0 to 15, and when size is at most visible the only result is 0.
     */
    private static int clamp(int value, int size, int visible) {
        return Math.max(0, Math.min(value, Math.max(0, size - visible)));
    }

    /**
     * Other parent types are shown again without a refresh call.
     */
    private void returnParent() {
        if (returnScreen instanceof TalentTriggerScreen triggerScreen) {
            triggerScreen.refreshAdvancedChanges();
        }
        if (this.f_96541_ != null) this.f_96541_.m_91152_(returnScreen);
    }

    /**
     * Closing goes through returnParent so a trigger parent gets the same refresh as the back
     * button.
     */
    @Override
    public void m_7379_() {
        returnParent();
    }
}

/*
 * Edits the use settings of a configured item: an enabled flag, a cooldown, a consume count and an
 * ordered list of use actions, all held in a working copy until applied. The list is browsed
 * through one selected index that is -1 exactly when the list is empty. Add, delete, move and
 * select keep that rule and then call updateButtons to refresh which controls are active. Editing
 * an action opens ConfiguredItemUseActionScreen, which hands its result back through
 * replaceSelected. apply validates the numbers and the list, passes a new UseDraft to the parent
 * screen and switches back to it, while cancel and close switch back without passing anything.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class ConfiguredItemUseScreen extends EditorScreen {
    /**
     * Cap on the number of actions; addAction refuses to grow past it and shows a limit message
     * instead.
     */
    private static final int MAX_ACTIONS = 256;

    private final ConfiguredItemEditScreen parent;
    private final EditorBootstrap bootstrap;
    private final boolean editable;
    /**
     * Working copy of the draft's action list, so adding, removing and reordering here leave the
     * draft's own list as it was.
     */
    private final ArrayList<ConfiguredItemDraft.UseActionDraft> actions;
    private boolean enabled;
    /**
     * Index into actions, or -1 when there are none; every method that changes the list restores
     * this rule before refreshing the buttons.
     */
    private int selected;
    private EditBox cooldownField;
    private EditBox consumeField;
    private Button enabledButton;
    private Button previousButton;
    private Button nextButton;
    private Button deleteButton;
    private Button editButton;
    private Button upButton;
    private Button downButton;
    private Button applyButton;
    private String status = "";
    /**
     * Starting text for the two number fields, used only when the fields have not been built yet.
     */
    private final int initialCooldown;
    private final int initialConsume;

    ConfiguredItemUseScreen(ConfiguredItemEditScreen parent, EditorBootstrap bootstrap,
                            ConfiguredItemDraft.UseDraft draft) {
        super(Component.m_237115_("screen.talent_editor.configured_item.use.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.editable = draft.editable();
        this.enabled = draft.enabled();
        this.actions = new ArrayList<>(draft.actions());
        // A non-empty list starts with its first action selected.
        this.selected = actions.isEmpty() ? -1 : 0;
        this.initialCooldown = draft.cooldownTicks();
        this.initialConsume = draft.consumeCount();
    }

    @Override
    protected void m_7856_() {
        // Content is at most 620 wide and keeps at least 16 pixels of margin on each side,
        // centered; a 400-wide screen gives width 368 and x 16.
        int width = Math.min(620, this.f_96543_ - 32);
        int x = (this.f_96543_ - width) / 2;
        int gap = 6;
        // Three columns separated by two 6-pixel gaps; with width 368 each third is (368 - 12) / 3
        // = 118.
        int thirdWidth = (width - gap * 2) / 3;
        this.enabledButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
            enabled = !enabled;
            updateButtons();
        }).m_252987_(x, 42, thirdWidth, 20).m_253136_());
        // When the fields exist from an earlier run, their typed text is carried over to the new
        // fields; on the first run they are null and the draft values are used.
        String cooldownText = cooldownField == null ? Integer.toString(initialCooldown) : cooldownField.m_94155_();
        String consumeText = consumeField == null ? Integer.toString(initialConsume) : consumeField.m_94155_();
        // Cooldown accepts up to 10 characters, consume up to 3.
        this.cooldownField = field(x + thirdWidth + gap, 42, thirdWidth, 10);
        this.consumeField = field(x + (thirdWidth + gap) * 2, 42,
                width - (thirdWidth + gap) * 2, 3);
        this.cooldownField.m_94144_(cooldownText);
        this.consumeField.m_94144_(consumeText);

        // Four navigation columns separated by three gaps, with the last again taking the
        // remainder.
        int navigationWidth = (width - gap * 3) / 4;
        this.previousButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.use.previous"),
                button -> select(-1)
        ).m_252987_(x, 84, navigationWidth, 20).m_253136_());
        this.nextButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.use.next"),
                button -> select(1)
        ).m_252987_(x + navigationWidth + gap, 84, navigationWidth, 20).m_253136_());
        Button add = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.use.add"),
                button -> addAction()
        ).m_252987_(x + (navigationWidth + gap) * 2, 84, navigationWidth, 20).m_253136_());
        // Add is active only for editable drafts; it is not kept in a field, so updateButtons
        // never changes it.
        add.f_93623_ = editable;
        this.deleteButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.use.delete"),
                button -> deleteAction()
        ).m_252987_(x + (navigationWidth + gap) * 3, 84,
                width - (navigationWidth + gap) * 3, 20).m_253136_());

        int editWidth = (width - gap * 2) / 3;
        this.editButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.use.edit"),
                button -> editAction()
        ).m_252987_(x, 116, editWidth, 20).m_253136_());
        this.upButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.use.up"),
                button -> move(-1)
        ).m_252987_(x + editWidth + gap, 116, editWidth, 20).m_253136_());
        this.downButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.use.down"),
                button -> move(1)
        ).m_252987_(x + (editWidth + gap) * 2, 116,
                width - (editWidth + gap) * 2, 20).m_253136_());

        int buttonWidth = (width - gap) / 2;
        this.applyButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.use.apply"),
                button -> apply()
        ).m_252987_(x + buttonWidth + gap, this.f_96544_ - 28, width - buttonWidth - gap, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> returnParent())
                .m_252987_(x, this.f_96544_ - 28, buttonWidth, 20).m_253136_());
        // Sets labels and active states from the current state once all widgets exist.
        updateButtons();
    }

    private EditBox field(int x, int y, int width, int maxLength) {
        EditBox widget = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        widget.m_94199_(maxLength);
        // Any edit clears the status message so an old error does not stay over new input.
        widget.m_94151_(value -> status = "");
        return m_142416_(widget);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int width = Math.min(620, this.f_96543_ - 32);
        int x = (this.f_96543_ - width) / 2;
        EditorTheme.panel(graphics, x - 8, 26, width + 16, 190);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int gap = 6;
        int thirdWidth = (width - gap * 2) / 3;
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        label(graphics, "enabled", x, 31);
        label(graphics, "cooldown", x + thirdWidth + gap, 31);
        label(graphics, "consume", x + (thirdWidth + gap) * 2, 31);
        // Shows a 1-based position, or 0 of N when nothing is selected.
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.talent_editor.configured_item.use.current", selected < 0 ? 0 : selected + 1, actions.size()),
                x, 72, -6639676, false);
        String actionLabel = selected < 0
                ? Component.m_237115_("screen.talent_editor.configured_item.use.no_action").getString()
                : Component.m_237115_("screen.talent_editor.configured_item.use.action."
                + actions.get(selected).type().serializedName()).getString();
        graphics.m_280137_(this.f_96547_, actionLabel, this.f_96543_ / 2, 151, 0xFFFFFF);
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(
                Component.m_237115_("screen.talent_editor.configured_item.use.help").getString(), width),
                x, 174, -6639676, false);
        // The read-only notice and the status message share one line, so a status is shown only
        // for editable drafts.
        if (!editable) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(
                    Component.m_237115_("screen.talent_editor.configured_item.use.advanced_read_only")
                            .getString(), width), x, 195, -21931, false);
        } else if (!status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, width),
                    x, 195, -1008741, false);
        }
    }

    private void label(GuiGraphics graphics, String suffix, int x, int y) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_(
                "screen.talent_editor.configured_item.use." + suffix), x, y, -6639676, false);
    }

    private void select(int delta) {
        if (actions.isEmpty()) return;
        // Clamps to the list; with three actions, selected 2 and delta 1 stays at 2.
        selected = Math.max(0, Math.min(selected + delta, actions.size() - 1));
        updateButtons();
    }

    private void addAction() {
        if (!editable) return;
        if (actions.size() >= MAX_ACTIONS) {
            status = Component.m_237115_("screen.talent_editor.configured_item.use.limit").getString();
            return;
        }
        // New actions start as ADD_EFFECT defaults, become the selection and open in the action
        // editor right away.
        actions.add(ConfiguredItemDraft.UseActionDraft.defaults(ConfiguredItemDraft.UseActionType.ADD_EFFECT));
        selected = actions.size() - 1;
        updateButtons();
        editAction();
    }

    private void deleteAction() {
        if (!editable || selected < 0) return;
        actions.remove(selected);
        // Removing the last entry steps back one; with three actions and selected 2, the list
        // shrinks to two and selected becomes 1.
        selected = actions.isEmpty() ? -1 : Math.min(selected, actions.size() - 1);
        updateButtons();
    }

    private void move(int delta) {
        if (!editable || selected < 0) return;
        int target = selected + delta;
        // Moves past either end are ignored.
        if (target < 0 || target >= actions.size()) return;
        // Removing and reinserting at the neighbouring index swaps the two; [A, B, C] with
        // selected 1 moved up becomes [B, A, C] with selected 0.
        ConfiguredItemDraft.UseActionDraft action = actions.remove(selected);
        actions.add(target, action);
        selected = target;
        updateButtons();
    }

    private void editAction() {
        // Does nothing without an editable selection or when f_96541_ is null.
        if (!editable || selected < 0 || this.f_96541_ == null) return;
        this.f_96541_.m_91152_(new ConfiguredItemUseActionScreen(this, bootstrap, actions.get(selected)));
    }

    /**
     * Receives the edited action back; a selection outside the list drops it instead of throwing.
     */
    void replaceSelected(ConfiguredItemDraft.UseActionDraft action) {
        if (selected < 0 || selected >= actions.size()) return;
        actions.set(selected, action);
        status = "";
        updateButtons();
    }

    private void updateButtons() {
        // The widgets are null until the build method has run, so there is nothing to update
        // before then.
        if (enabledButton == null) return;
        enabledButton.m_93666_(Component.m_237110_(
                "screen.talent_editor.configured_item.use.enabled_value", Component.m_237115_(
                        "options." + (enabled ? "on" : "off"))));
        enabledButton.f_93623_ = editable;
        cooldownField.m_94186_(editable);
        consumeField.m_94186_(editable);
        // All list controls need an editable draft and a selection; previous and up also need an
        // entry before it, next and down an entry after it.
        boolean hasSelected = editable && selected >= 0;
        previousButton.f_93623_ = hasSelected && selected > 0;
        nextButton.f_93623_ = hasSelected && selected + 1 < actions.size();
        deleteButton.f_93623_ = hasSelected;
        editButton.f_93623_ = hasSelected;
        upButton.f_93623_ = hasSelected && selected > 0;
        downButton.f_93623_ = hasSelected && selected + 1 < actions.size();
        applyButton.f_93623_ = editable;
    }

    private void apply() {
        if (!editable) return;
        int cooldown;
        int consume;
        try {
            // Surrounding spaces are stripped so they do not make an otherwise valid number fail
            // to parse.
            cooldown = Integer.parseInt(cooldownField.m_94155_().strip());
            consume = Integer.parseInt(consumeField.m_94155_().strip());
        } catch (NumberFormatException ignored) {
            status = Component.m_237115_("screen.talent_editor.configured_item.use.invalid_numbers").getString();
            return;
        }
        // Cooldown must lie in 0 to 1,200,000 and consume in 0 to 64, inclusive.
        if (cooldown < 0 || cooldown > 1_200_000 || consume < 0 || consume > 64) {
            status = Component.m_237115_("screen.talent_editor.configured_item.use.invalid_numbers").getString();
            return;
        }
        // An enabled use with no actions is refused; a disabled use may have an empty list.
        if (enabled && actions.isEmpty()) {
            status = Component.m_237115_("screen.talent_editor.configured_item.use.action_required").getString();
            return;
        }
        // List.copyOf gives the parent an unmodifiable copy, so later changes to this working list
        // cannot reach it.
        parent.updateUse(new ConfiguredItemDraft.UseDraft(true, enabled, cooldown, consume, List.copyOf(actions)));
        returnParent();
    }

    private void returnParent() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        returnParent();
    }
}

/*
 * Shows the actions of one trigger, either its main list or its failure list as chosen by the
 * failure flag, and works on deep copies of them. Add, edit, remove and the move buttons change
 * only this local list and the selection; edit opens the single-action screen, which calls
 * replaceSelected back. Apply hands an immutable copy to the parent's replaceActions, and it
 * refuses an empty main list while allowing an empty failure list. Rows are drawn 20 px apart and
 * scrolled, and clicks are mapped to rows with the same geometry.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class ConfiguredItemTriggerActionsScreen extends EditorScreen {
    private final ConfiguredItemTriggerScreen parent;
    private final EditorBootstrap bootstrap;
    private final boolean failure;
    /**
     * Deep copies, so Cancel leaves the parent's lists untouched.
     */
    private final ArrayList<JsonObject> actions = new ArrayList<>();
    /**
     * -1 when the list is empty, otherwise a valid index into actions.
     */
    private int selected;
    private int scroll;
    private Button editButton;
    private Button removeButton;
    private Button upButton;
    private Button downButton;
    private String status = "";

    ConfiguredItemTriggerActionsScreen(
            ConfiguredItemTriggerScreen parent, EditorBootstrap bootstrap, List<JsonObject> source, boolean failure) {
        super(Component.m_237115_(failure ? "screen.talent_editor.configured_item.triggers.failure_title"
                : "screen.talent_editor.configured_item.triggers.actions_title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.failure = failure;
        source.forEach(action -> this.actions.add(action.deepCopy()));
        this.selected = this.actions.isEmpty() ? -1 : 0;
    }

    @Override
    protected void m_7856_() {
        int w = Math.min(660, this.f_96543_ - 32), x = (this.f_96543_ - w) / 2;
        // Three equal buttons plus a move area take the row, with 6 px gaps. For example, w 660
        // gives quarter 160 and movesWidth 162, split into 79 for up and 79 for down after a 4 px
        // gap.
        int quarter = (w - 18) / 4;
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.configured_item.triggers.add_action"),
                button -> addAction()).m_252987_(x, this.f_96544_ - 56, quarter, 20).m_253136_());
        this.editButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.triggers.edit_action"), button -> editAction())
                .m_252987_(x + quarter + 6, this.f_96544_ - 56, quarter, 20).m_253136_());
        this.removeButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.triggers.remove_action"), button -> removeAction())
                .m_252987_(x + (quarter + 6) * 2, this.f_96544_ - 56, quarter, 20).m_253136_());
        int movesWidth = w - (quarter + 6) * 3;
        this.upButton = m_142416_(EditorWidgets.button(Component.m_237113_("↑"), button -> move(-1))
                .m_252987_(x + (quarter + 6) * 3, this.f_96544_ - 56, (movesWidth - 4) / 2, 20).m_253136_());
        this.downButton = m_142416_(EditorWidgets.button(Component.m_237113_("↓"), button -> move(1))
                .m_252987_(x + (quarter + 6) * 3 + (movesWidth - 4) / 2 + 4, this.f_96544_ - 56,
                        movesWidth - (movesWidth - 4) / 2 - 4, 20).m_253136_());
        int half = (w - 6) / 2;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> close())
                .m_252987_(x, this.f_96544_ - 28, half, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.configured_item.triggers.apply"),
                button -> apply()).m_252987_(x + half + 6, this.f_96544_ - 28, w - half - 6, 20).m_253136_());
        sync();
    }

    private void sync() {
        // Guards calls made before init has created the buttons.
        if (this.editButton == null) return;
        // Edit and remove need a selection, up needs a row above it and down needs a row below it.
        this.editButton.f_93623_ = this.selected >= 0;
        this.removeButton.f_93623_ = this.selected >= 0;
        this.upButton.f_93623_ = this.selected > 0;
        this.downButton.f_93623_ = this.selected >= 0 && this.selected + 1 < this.actions.size();
    }

    private void addAction() {
        // The list is capped at 256 actions; further adds are ignored.
        if (this.actions.size() >= 256) return;
        JsonObject action = new JsonObject();
        action.addProperty("type", "timed_attribute_modifier");
        action.addProperty("attribute", "minecraft:generic.attack_damage");
        action.addProperty("expression", "0");
        action.addProperty("operation", "addition");
        // Numbered by the new position, so the third action gets item_modifier_3.
        action.addProperty("modifierKey", "item_modifier_" + (this.actions.size() + 1));
        action.addProperty("durationTicks", 40);
        action.addProperty("target", "self");
        this.actions.add(action);
        this.selected = this.actions.size() - 1;
        sync();
        // Opens the editor at once; cancelling there leaves this default action in the list.
        editAction();
    }

    private void editAction() {
        if (this.selected < 0 || this.f_96541_ == null) return;
        this.f_96541_.m_91152_(new ConfiguredItemTriggerActionScreen(this, this.bootstrap, this.actions.get(this.selected)));
    }

    void replaceSelected(JsonObject action) {
        // The edit screen replaces whichever row is selected when it applies.
        if (this.selected < 0) return;
        this.actions.set(this.selected, action.deepCopy());
        this.status = "";
    }

    private void removeAction() {
        if (this.selected < 0) return;
        this.actions.remove(this.selected);
        // Selection stays on the same index, or moves to the new last row. For example, removing
        // row 2 of 3 selects the row that moved into index 2.
        this.selected = this.actions.isEmpty() ? -1 : Math.min(this.selected, this.actions.size() - 1);
        sync();
    }

    private void move(int offset) {
        int target = this.selected + offset;
        // Moves that would leave the list are ignored, so up on the first row does nothing.
        if (this.selected < 0 || target < 0 || target >= this.actions.size()) return;
        JsonObject action = this.actions.remove(this.selected);
        this.actions.add(target, action);
        this.selected = target;
        sync();
    }

    private void apply() {
        if (!this.failure && this.actions.isEmpty()) {
            this.status = Component.m_237115_("screen.talent_editor.configured_item.triggers.action_required").getString();
            return;
        }
        // The copy keeps later changes here from reaching the parent's list.
        this.parent.replaceActions(List.copyOf(this.actions), this.failure);
        close();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int w = Math.min(660, this.f_96543_ - 32), x = (this.f_96543_ - w) / 2;
        EditorTheme.panel(graphics, x - 7, 27, w + 14, Math.max(1, this.f_96544_ - 91));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.configured_item.triggers.action_list"),
                x + 3, 35, -6639676, false);
        // Rows that fit between the header and the buttons, at least one; height 300 gives 9.
        int visible = Math.max(1, (this.f_96544_ - 111) / 20);
        // Clamped on every frame, because removals can leave scroll past the end.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, this.actions.size() - visible)));
        for (int index = this.scroll; index < Math.min(this.actions.size(), this.scroll + visible); index++) {
            int y = 57 + (index - this.scroll) * 20;
            // The selected row gets one fill and a hovered row a lighter fill.
            if (this.selected == index || mouseX >= x && mouseX < x + w && mouseY >= y - 3 && mouseY < y + 15)
                graphics.m_280509_(x, y - 3, x + w, y + 15,
                        this.selected == index ? 1884332264 : 1078628578);
            String kind = ConfiguredItemTriggerScreen.local(ConfiguredItemTriggerScreen.string(
                    this.actions.get(index), "type", "?"));
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(
                    (index + 1) + ". " + kind, w - 8), x + 4, y, -1642761, false);
        }
        if (!this.status.isBlank())
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, w), x, this.f_96544_ - 77,
                    -34953, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int w = Math.min(660, this.f_96543_ - 32), x = (this.f_96543_ - w) / 2;
            // The click area runs from y 54 to 64 px above the bottom, and each 20 px band is one
            // row. For example, mouseY 95 with scroll 2 gives index 4. Clicks inside the area are
            // consumed even when they fall below the last row.
            if (mouseX >= x && mouseX < x + w && mouseY >= 54 && mouseY < this.f_96544_ - 64) {
                int index = this.scroll + (int) ((mouseY - 54) / 20);
                if (index < this.actions.size() && index < this.scroll + Math.max(1, (this.f_96544_ - 111) / 20)) {
                    this.selected = index;
                    sync();
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel notch moves three rows, and the result is clamped so the last page stays
        // full.
        this.scroll = Math.max(0, Math.min(this.scroll - (int) Math.signum(delta) * 3,
                Math.max(0, this.actions.size() - Math.max(1, (this.f_96544_ - 111) / 20))));
        return true;
    }

    private void close() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_7379_() { close(); }
}

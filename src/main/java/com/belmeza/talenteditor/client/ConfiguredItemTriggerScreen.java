/*
 * Edits a working list of trigger JSON objects for a configured item, deep-copied from the
 * caller's list so the parent sees nothing until apply hands the list to parent.updateTriggers.
 * The left column is a scrollable, clickable list of triggers, and the right column edits the
 * selected one. loadSelected fills the fields and buttons from that trigger, and storeSelected
 * validates them and writes them back. Every step that leaves the current trigger (switching,
 * adding, opening a sub-screen, applying) calls storeSelected first and stops on failure, which
 * leaves an error line in status. The actions and raw JSON sub-screens hand their edits back
 * through replaceActions and replaceSelected.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class ConfiguredItemTriggerScreen extends EditorScreen {
    private static final int ROW_HEIGHT = 20;
    /**
     * chooseEvent maps the popup's index back through this list, so the order of labels and values
     * is the same. An event missing from the list is highlighted as entry 0.
     */
    private static final List<String> EVENTS = List.of("damage_dealt_pre", "damage_taken_pre", "damage_dealt",
            "damage_taken", "interact_entity", "kill", "death", "item_use_finish", "interact_block", "player_tick",
            "player_second", "player_move_distance", "level_up", "draw_selected", "draw_refreshed",
            "counter_changed", "fatal_damage", "nearby_entity_death", "item_submitted");
    private final ConfiguredItemEditScreen parent;
    private final EditorBootstrap bootstrap;
    /**
     * This is the screen's own copy of the triggers, and every change replaces an element rather
     * than editing the caller's objects.
     */
    private final ArrayList<JsonObject> triggers = new ArrayList<>();
    private final EditorOptionPopup options = new EditorOptionPopup();
    /**
     * Holds -1 exactly when there is no trigger to edit, and the edit paths check this before
     * touching triggers.
     */
    private int selected;
    /**
     * Index of the first visible row; render and the scroll handler clamp it to the list length.
     */
    private int scroll;
    /**
     * event and failurePolicy come from popups rather than text fields, so they are held here and
     * reach the JSON only through storeSelected.
     */
    private String event = "player_second";
    private String failurePolicy = "continue";
    private EditBox idField;
    private EditBox priorityField;
    private EditBox chanceField;
    private EditBox cooldownField;
    private EditBox limitField;
    private Button eventButton;
    private Button policyButton;
    private Button actionsButton;
    private Button failureButton;
    private Button rawButton;
    private Button removeButton;
    /**
     * An empty string means there is no error line to draw.
     */
    private String status = "";

    ConfiguredItemTriggerScreen(
            ConfiguredItemEditScreen parent, EditorBootstrap bootstrap, List<JsonObject> source) {
        super(Component.m_237115_("screen.talent_editor.configured_item.triggers.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        // Deep copies keep edits away from the source objects until apply.
        source.forEach(trigger -> triggers.add(trigger.deepCopy()));
        selected = triggers.isEmpty() ? -1 : 0;
    }

    @Override
    protected void m_7856_() {
        // Layout example: with f_96543_ 500, w is 468, x is 16, leftWidth is min(220, max(120,
        // 187)) = 187, rx is 215 and rw is 269.
        int w = Math.min(760, f_96543_ - 32);
        int x = (f_96543_ - w) / 2;
        int leftWidth = Math.min(220, Math.max(120, w * 2 / 5));
        int rx = x + leftWidth + 12;
        int rw = w - leftWidth - 12;
        // Four number fields share rw minus three 6-pixel gaps; with rw 269 each gets 62.
        int quarter = (rw - 18) / 4;
        eventButton = m_142416_(EditorWidgets.button(
                Component.m_237119_(), b -> chooseEvent()).m_252987_(rx, 35, rw, 20).m_253136_());
        idField = field(rx, 70, rw, 64);
        priorityField = field(rx, 105, quarter, 8);
        chanceField = field(rx + quarter + 6, 105, quarter, 16);
        cooldownField = field(rx + (quarter + 6) * 2, 105, quarter, 10);
        // The last field takes whatever width is left, so the rounding loss from quarter goes to
        // it.
        limitField = field(rx + (quarter + 6) * 3, 105, rw - (quarter + 6) * 3, 10);
        actionsButton = m_142416_(EditorWidgets.button(
                Component.m_237119_(), b -> openActions(false)).m_252987_(rx, 137, rw, 20).m_253136_());
        failureButton = m_142416_(EditorWidgets.button(
                Component.m_237119_(), b -> openActions(true)).m_252987_(rx, 164, rw, 20).m_253136_());
        int half = (rw - 6) / 2;
        policyButton = m_142416_(EditorWidgets.button(
                Component.m_237119_(), b -> choosePolicy()).m_252987_(rx, 191, half, 20).m_253136_());
        rawButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.triggers.raw"), b -> openRaw())
                .m_252987_(rx + half + 6, 191, rw - half - 6, 20).m_253136_());
        int leftHalf = (leftWidth - 6) / 2;
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.triggers.add"), b -> addTrigger())
                .m_252987_(x, f_96544_ - 56, leftHalf, 20).m_253136_());
        removeButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.triggers.remove"), b -> removeTrigger())
                .m_252987_(x + leftHalf + 6, f_96544_ - 56, leftWidth - leftHalf - 6, 20).m_253136_());
        int bottomHalf = (w - 6) / 2;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), b -> close())
                .m_252987_(x, f_96544_ - 28, bottomHalf, 20).m_253136_());
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.triggers.apply"), b -> apply())
                .m_252987_(x + bottomHalf + 6, f_96544_ - 28, w - bottomHalf - 6, 20).m_253136_());
        // Runs after the widgets exist, so the rebuilt fields show the selected trigger.
        loadSelected();
    }

    private EditBox field(int x, int y, int w, int max) {
        EditBox box = new EditBox(f_96547_, x, y, w, ROW_HEIGHT, Component.m_237119_());
        box.m_94199_(max);
        m_142416_(box);
        return box;
    }

    /**
     * With no valid selection, the fields get defaults and all edit widgets are made inactive.
     */
    private void loadSelected() {
        boolean active = selected >= 0 && selected < triggers.size();
        JsonObject trigger = active ? triggers.get(selected) : null;
        idField.m_94144_(active ? string(trigger, "id", "") : "");
        // local strips the namespace, so a stored "talent_editor:kill" becomes "kill", matching
        // EVENTS and the label keys.
        event = active ? local(string(trigger, "event", "player_second")) : "player_second";
        priorityField.m_94144_(active ? string(trigger, "priority", "0") : "0");
        chanceField.m_94144_(active ? string(trigger, "chance", "1.0") : "1.0");
        cooldownField.m_94144_(active ? string(trigger, "cooldownTicks", "0") : "0");
        limitField.m_94144_(active ? string(trigger, "activationLimit", "0") : "0");
        failurePolicy = active ? string(trigger, "actionFailurePolicy", "continue") : "continue";
        for (EditBox field : List.of(idField, priorityField, chanceField, cooldownField, limitField)) {
            field.f_93623_ = active;
        }
        eventButton.f_93623_ = actionsButton.f_93623_ = failureButton.f_93623_ = policyButton.f_93623_ = active;
        rawButton.f_93623_ = removeButton.f_93623_ = active;
        eventButton.m_93666_(eventLabel());
        policyButton.m_93666_(Component.m_237115_("screen.talent_editor.configured_item.triggers.policy."
                + failurePolicy));
        // Only JSON-object entries are counted, as in actions().
        int normal = active ? actionCount(trigger, "actions") : 0;
        int failure = active ? actionCount(trigger, "failureActions") : 0;
        actionsButton.m_93666_(Component.m_237110_(
                "screen.talent_editor.configured_item.triggers.actions", normal));
        failureButton.m_93666_(Component.m_237110_(
                "screen.talent_editor.configured_item.triggers.failure", failure));
    }

    private Component eventLabel() {
        return Component.m_237115_("screen.talent_editor.trigger.event." + event);
    }

    /**
     * Returns true with nothing selected, so callers go ahead. On any failure the stored trigger
     * is left unchanged and status holds the reason.
     */
    private boolean storeSelected() {
        if (selected < 0 || selected >= triggers.size()) {
            return true;
        }
        String id = idField.m_94155_().strip();
        // Ids are 1 to 64 characters of lowercase letters, digits, '_', '.' or '-', checked after
        // stripping.
        if (!id.matches("[a-z0-9_.-]{1,64}")) {
            return error("id");
        }
        try {
            int priority = Integer.parseInt(priorityField.m_94155_().strip());
            double chance = Double.parseDouble(chanceField.m_94155_().strip());
            int cooldown = Integer.parseInt(cooldownField.m_94155_().strip());
            int limit = Integer.parseInt(limitField.m_94155_().strip());
            // "NaN" and "Infinity" parse as doubles but fail the finiteness check. A chance of 1.5
            // or a cooldown over 1,728,000 is also rejected.
            if (priority < -1000 || priority > 1000 || !Double.isFinite(chance) || chance < 0
                    || chance > 1 || cooldown < 0 || cooldown > 1_728_000 || limit < 0 || limit > 1_000_000) {
                return error("number");
            }
            // The changed copy replaces the list element, and keys not edited here, such as
            // actions, are kept.
            JsonObject copy = triggers.get(selected).deepCopy();
            copy.addProperty("id", id);
            copy.addProperty("event", event);
            copy.addProperty("priority", priority);
            copy.addProperty("chance", chance);
            copy.addProperty("cooldownTicks", cooldown);
            copy.addProperty("activationLimit", limit);
            copy.addProperty("actionFailurePolicy", failurePolicy);
            triggers.set(selected, copy);
            status = "";
            return true;
        } catch (NumberFormatException e) {
            return error("number");
        }
    }

    /**
     * Always returns false, so callers can return its result directly.
     */
    private boolean error(String suffix) {
        status = Component.m_237115_("screen.talent_editor.configured_item.triggers.invalid." + suffix)
                .getString();
        return false;
    }

    /**
     * Picking an event only changes the field and the button label; the JSON changes at the next
     * storeSelected.
     */
    private void chooseEvent() {
        if (selected < 0) {
            return;
        }
        options.open(Component.m_237115_("screen.talent_editor.option.choose"), EVENTS.stream()
                .map(value -> Component.m_237115_("screen.talent_editor.trigger.event." + value)).toList(),
                Math.max(0, EVENTS.indexOf(event)), index -> {
                    event = EVENTS.get(index);
                    eventButton.m_93666_(eventLabel());
                }, f_96544_);
    }

    private void choosePolicy() {
        if (selected < 0) {
            return;
        }
        List<String> values = List.of("continue", "stop");
        options.open(Component.m_237115_("screen.talent_editor.option.choose"), values.stream().map(value ->
                Component.m_237115_("screen.talent_editor.configured_item.triggers.policy." + value)).toList(),
                Math.max(0, values.indexOf(failurePolicy)), index -> {
                    failurePolicy = values.get(index);
                    policyButton.m_93666_(Component.m_237115_(
                            "screen.talent_editor.configured_item.triggers.policy." + failurePolicy));
                }, f_96544_);
    }

    /**
     * The list is capped at 256 triggers. The current trigger must store cleanly before a new one
     * is added.
     */
    private void addTrigger() {
        if (triggers.size() >= 256 || !storeSelected()) {
            return;
        }
        JsonObject trigger = new JsonObject();
        // The search starts at size + 1 and counts up past ids in use: with "item_trigger_1" and
        // "item_trigger_3" present, it tries 3 and settles on 4.
        int number = triggers.size() + 1;
        while (idExists("item_trigger_" + number)) {
            number++;
        }
        trigger.addProperty("id", "item_trigger_" + number);
        trigger.addProperty("event", "damage_dealt");
        trigger.addProperty("priority", 0);
        trigger.addProperty("chance", 1);
        trigger.addProperty("cooldownTicks", 0);
        trigger.addProperty("activationLimit", 0);
        trigger.addProperty("actionFailurePolicy", "continue");
        // Each new trigger starts with one action of type modify_damage_expression, operation add,
        // expression "0", bounded 0 to 1,000,000,000.
        JsonObject action = new JsonObject();
        action.addProperty("type", "modify_damage_expression");
        action.addProperty("operation", "add");
        action.addProperty("expression", "0");
        action.addProperty("minimum", 0);
        action.addProperty("maximum", 1_000_000_000);
        JsonArray actions = new JsonArray();
        actions.add(action);
        trigger.add("actions", actions);
        triggers.add(trigger);
        // The old trigger was already stored above, so loading the new one loses no typed input.
        selected = triggers.size() - 1;
        loadSelected();
    }

    private boolean idExists(String id) {
        return triggers.stream().anyMatch(trigger -> id.equals(string(trigger, "id", "")));
    }

    /**
     * Removal discards the fields without validating them. The selection stays at the same index,
     * or moves to the new last row: removing index 2 of 3 selects 1.
     */
    private void removeTrigger() {
        if (selected < 0) {
            return;
        }
        triggers.remove(selected);
        selected = triggers.isEmpty() ? -1 : Math.min(selected, triggers.size() - 1);
        loadSelected();
    }

    private void select(int index) {
        // storeSelected runs last, so clicking the current row or a missing row skips validation.
        if (index == selected || index < 0 || index >= triggers.size() || !storeSelected()) {
            return;
        }
        selected = index;
        loadSelected();
    }

    /**
     * Storing first means the action list handed over comes from the freshly validated trigger, as
     * deep copies from actions().
     */
    private void openActions(boolean failure) {
        if (!storeSelected() || f_96541_ == null) {
            return;
        }
        f_96541_.m_91152_(new ConfiguredItemTriggerActionsScreen(
                this, bootstrap, actions(triggers.get(selected), failure ? "failureActions" : "actions"), failure));
    }

    private void openRaw() {
        if (!storeSelected() || f_96541_ == null) {
            return;
        }
        f_96541_.m_91152_(new ConfiguredItemJsonScreen(this, triggers.get(selected), this::replaceSelected));
    }

    /**
     * Callback from the JSON screen. It stores a deep copy and clears any earlier error.
     */
    void replaceSelected(JsonObject trigger) {
        if (selected < 0) {
            return;
        }
        triggers.set(selected, trigger.deepCopy());
        status = "";
    }

    /**
     * Rebuilds the chosen array from deep copies on a copy of the trigger, then swaps that copy
     * in.
     */
    void replaceActions(List<JsonObject> actions, boolean failure) {
        if (selected < 0) {
            return;
        }
        JsonObject trigger = triggers.get(selected).deepCopy();
        JsonArray array = new JsonArray();
        actions.forEach(action -> array.add(action.deepCopy()));
        trigger.add(failure ? "failureActions" : "actions", array);
        triggers.set(selected, trigger);
        status = "";
    }

    private void apply() {
        if (!storeSelected()) {
            return;
        }
        // List.copyOf makes the list unmodifiable, but its elements are the working objects
        // themselves.
        parent.updateTriggers(List.copyOf(triggers));
        close();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The same layout arithmetic as the widget setup and the click handler; all three must
        // agree for clicks to hit rows.
        int w = Math.min(760, f_96543_ - 32);
        int x = (f_96543_ - w) / 2;
        int leftWidth = Math.min(220, Math.max(120, w * 2 / 5));
        int rx = x + leftWidth + 12;
        int rw = w - leftWidth - 12;
        EditorTheme.panel(graphics, x - 6, 27, leftWidth + 12, Math.max(1, f_96544_ - 63));
        EditorTheme.panel(graphics, rx - 6, 27, rw + 12, Math.max(1, f_96544_ - 63));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "screen.talent_editor.configured_item.triggers.list"), x + 3, 36, 0xFF9AAFC4, false);
        label(graphics, rx, 59, "id");
        label(graphics, rx, 94, "numbers");
        // Row count example: with f_96544_ 300, (300 - 121) / 20 gives 8 visible rows, and never
        // fewer than 1.
        int visible = Math.max(1, (f_96544_ - 121) / ROW_HEIGHT);
        // Re-clamped every frame so a list that shrank cannot leave scroll past its end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, triggers.size() - visible)));
        for (int index = scroll; index < Math.min(triggers.size(), scroll + visible); index++) {
            // Rows start at y 61, and each highlight band runs from y - 3 to y + 15.
            int y = 61 + (index - scroll) * ROW_HEIGHT;
            boolean hover = mouseX >= x && mouseX < x + leftWidth
                    && mouseY >= y - 3 && mouseY < y + 15;
            if (selected == index || hover) {
                graphics.m_280509_(x, y - 3, x + leftWidth, y + 15, selected == index ? 0x7050A0E8 : 0x404A90E2);
            }
            JsonObject trigger = triggers.get(index);
            String text = string(trigger, "id", "?") + " · " + local(string(trigger, "event", "?"));
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(text, leftWidth - 8), x + 4, y,
                    0xFFE6EEF7, false);
        }
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, w), x, f_96544_ - 76, 0xFFFF7777, false);
        }
        // The popup is drawn last so it sits over the list and the fields.
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    private void label(GuiGraphics graphics, int x, int y, String suffix) {
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "screen.talent_editor.configured_item.triggers." + suffix), x, y, 0xFF9AAFC4, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // An open popup gets clicks first.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) {
            return true;
        }
        if (button == 0) {
            int w = Math.min(760, f_96543_ - 32);
            int x = (f_96543_ - w) / 2;
            int lw = Math.min(220, Math.max(120, w * 2 / 5));
            // The hit area starts at 58, which is the first row's y - 3. For example, mouseY 100
            // with scroll 2 gives row 2 + 2 = 4. select ignores a row index past the list's end.
            if (mouseX >= x && mouseX < x + lw && mouseY >= 58 && mouseY < f_96544_ - 63
                    && mouseY < 58 + Math.max(1, (f_96544_ - 121) / ROW_HEIGHT) * ROW_HEIGHT) {
                select(scroll + (int) ((mouseY - 58) / ROW_HEIGHT));
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) {
            return true;
        }
        // Each notch moves three rows, and a positive delta moves toward the top. The event is
        // always consumed.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta) * 3,
                Math.max(0, triggers.size() - Math.max(1, (f_96544_ - 121) / ROW_HEIGHT))));
        return true;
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
        // Typed characters are swallowed while the popup is open.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void close() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // EditorScreen keeps the typed text; the picked event and policy are kept here.
        String keptEvent = event;
        String keptPolicy = failurePolicy;
        super.m_6574_(minecraft, width, height);
        event = keptEvent;
        failurePolicy = keptPolicy;
        // The labels are set again so the buttons show the restored picks.
        eventButton.m_93666_(eventLabel());
        policyButton.m_93666_(Component.m_237115_("screen.talent_editor.configured_item.triggers.policy."
                + failurePolicy));
    }

    @Override
    public void m_7379_() {
        // Behaves like Cancel: it returns to the parent without applying.
        close();
    }

    /**
     * Missing or non-array values give an empty list. Non-object entries are skipped, and each
     * kept one is deep-copied into an unmodifiable list.
     */
    static List<JsonObject> actions(JsonObject trigger, String key) {
        if (!trigger.has(key) || !trigger.get(key).isJsonArray()) {
            return List.of();
        }
        ArrayList<JsonObject> result = new ArrayList<>();
        trigger.getAsJsonArray(key).forEach(value -> {
            if (value.isJsonObject()) {
                result.add(value.getAsJsonObject().deepCopy());
            }
        });
        return List.copyOf(result);
    }

    static int actionCount(JsonObject trigger, String key) {
        return actions(trigger, key).size();
    }

    static String string(JsonObject object, String key, String fallback) {
        try {
            // Any value whose getAsString throws, such as a JSON object, falls back like a missing
            // key.
            return object.has(key) ? object.get(key).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Only the "talent_editor:" namespace is stripped; ids with any other prefix are returned as
     * they are.
     */
    static String local(String id) {
        return id.startsWith("talent_editor:") ? id.substring("talent_editor:".length()) : id;
    }
}

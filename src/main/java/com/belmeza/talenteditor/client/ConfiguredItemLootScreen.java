/*
 * Edits a working copy of a configured item's loot rules one rule at a time and hands the finished
 * list back to the parent edit screen only on apply. The form fields show the rule at index
 * selected, with -1 meaning the list is empty. loadSelected copies a rule into the fields, and
 * saveSelected validates the fields and writes them back. Every action that leaves the current
 * rule (switching, adding, opening conditions, applying) calls saveSelected first and stops if it
 * fails, so an invalid rule can never be left behind. A popup for choosing the table match takes
 * mouse, scroll and key input before the screen does.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.ConfiguredItemLootRule;
import com.belmeza.talenteditor.domain.ConfiguredItemLootTableMatch;
import com.belmeza.talenteditor.network.EditorBootstrap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Paginated editor for the loot rules of a configured item.
 */
public final class ConfiguredItemLootScreen extends EditorScreen {

    private static final int MAX_RULES = 256;

    /**
     * Popup order: tableMatchIndex indexes this list, and the button label and saved tableMatch
     * come from the entry's serializedName.
     */
    private static final List<ConfiguredItemLootTableMatch> TABLE_MATCHES = List.of(
            ConfiguredItemLootTableMatch.EXACT,
            ConfiguredItemLootTableMatch.PREFIX,
            ConfiguredItemLootTableMatch.REGEX
    );

    private final ConfiguredItemEditScreen parent;
    private final EditorBootstrap bootstrap;
    private final ArrayList<ConfiguredItemDraft.LootRuleDraft> rules;

    private int selected;
    private EditBox tableField;
    private EditBox chanceField;
    private EditBox minimumField;
    private EditBox maximumField;
    private Button tableMatchButton;
    private Button previousButton;
    private Button nextButton;
    private Button deleteButton;
    private Button conditionsButton;
    private int tableMatchIndex;
    private String status = "";
    private final EditorOptionPopup options = new EditorOptionPopup();

    public ConfiguredItemLootScreen(
            ConfiguredItemEditScreen parent,
            EditorBootstrap bootstrap,
            List<ConfiguredItemDraft.LootRuleDraft> rules
    ) {
        super(Component.m_237115_("screen.talent_editor.configured_item.loot.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        // Copied so that edits, adds and deletes stay local until apply passes them to the parent.
        this.rules = new ArrayList<>(rules);
        this.selected = rules.isEmpty() ? -1 : 0;
    }

    @Override
    protected void m_7856_() {
        // Caps the form at 560 pixels with at least 16 pixels of margin each side; at width 400
        // this gives formWidth 368 and x 16, and matchWidth min(120, max(80, 122)) = 120.
        int formWidth = Math.min(560, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int matchWidth = Math.min(120, Math.max(80, formWidth / 3));
        int matchGap = 6;
        this.tableMatchButton = this.m_142416_(EditorWidgets.button(
                Component.m_237119_(), button -> chooseTableMatch()
        ).m_252987_(x, 43, matchWidth, 20).m_253136_());
        this.tableField = field(x + matchWidth + matchGap, 43, formWidth - matchWidth - matchGap, 256);

        int gap = 6;
        // Three equal columns, with the last field taking the rounding remainder: (368 - 12) / 3 =
        // 118, so the maximum field gets 368 - 248 = 120.
        int chanceWidth = (formWidth - gap * 2) / 3;
        this.chanceField = field(x, 84, chanceWidth, 32);
        this.minimumField = field(x + chanceWidth + gap, 84, chanceWidth, 4);
        this.maximumField = field(x + (chanceWidth + gap) * 2, 84, formWidth - (chanceWidth + gap) * 2, 4);

        // Four action buttons; delete takes the remainder, e.g. (368 - 18) / 4 = 87 and delete
        // gets 368 - 279 = 89.
        int actionWidth = (formWidth - gap * 3) / 4;
        this.previousButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.loot.previous"), button -> switchRule(-1)
        ).m_252987_(x, 116, actionWidth, 20).m_253136_());
        this.nextButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.loot.next"), button -> switchRule(1)
        ).m_252987_(x + actionWidth + gap, 116, actionWidth, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.loot.add"), button -> addRule()
        ).m_252987_(x + (actionWidth + gap) * 2, 116, actionWidth, 20).m_253136_());
        this.deleteButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.loot.delete"), button -> deleteRule()
        ).m_252987_(x + (actionWidth + gap) * 3, 116, formWidth - (actionWidth + gap) * 3, 20).m_253136_());
        this.conditionsButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.loot.conditions"), button -> openConditions()
        ).m_252987_(x, 146, formWidth, 20).m_253136_());

        int half = (formWidth - gap) / 2;
        this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.loot.apply"), button -> apply()
        ).m_252987_(x + half + gap, this.f_96544_ - 28, formWidth - half - gap, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> returnParent())
                .m_252987_(x, this.f_96544_ - 28, half, 20).m_253136_());
        // Runs last because it reads and enables the fields and buttons created above.
        loadSelected();
    }

    private EditBox field(int x, int y, int width, int maxLength) {
        EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maxLength);
        // Any edit clears the previous error so a stale message doesn't stay next to corrected
        // input.
        field.m_94151_(ignored -> this.status = "");
        return this.m_142416_(field);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // Repeats the layout arithmetic from the widget setup; labels line up with the fields only
        // while both use the same numbers.
        int formWidth = Math.min(560, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        EditorTheme.panel(graphics, x - 8, 25, formWidth + 16, 190);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int gap = 6;
        int third = (formWidth - gap * 2) / 3;
        int matchWidth = Math.min(120, Math.max(80, formWidth / 3));

        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.talent_editor.configured_item.loot.current",
                selected < 0 ? 0 : selected + 1, rules.size()
        ), x, 25, -6639676, false);
        label(graphics, "screen.talent_editor.configured_item.loot.match", x, 32);
        label(graphics, "screen.talent_editor.configured_item.loot.table_expression", x + matchWidth + gap, 32);
        label(graphics, "screen.talent_editor.configured_item.loot.chance", x, 73);
        label(graphics, "screen.talent_editor.configured_item.loot.minimum", x + third + gap, 73);
        label(graphics, "screen.talent_editor.configured_item.loot.maximum", x + (third + gap) * 2, 73);
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(
                Component.m_237115_("screen.talent_editor.configured_item.loot.help").getString(), formWidth
        ), x, 176, -6639676, false);
        if (!status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, formWidth),
                    x, 195, -1008741, false);
        }
        options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, this.f_96544_)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, this.f_96544_)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, typed characters are consumed so they don't reach the edit
        // boxes behind it.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_(key), x, y, -6639676, false);
    }

    private void switchRule(int direction) {
        if (!saveSelected()) {
            return;
        }
        // Clamped to the list bounds, so Previous on the first rule or Next on the last leaves the
        // selection unchanged.
        selected = Math.max(0, Math.min(selected + direction, rules.size() - 1));
        loadSelected();
    }

    private void addRule() {
        if (!saveSelected()) {
            return;
        }
        if (rules.size() >= MAX_RULES) {
            status = Component.m_237115_("screen.talent_editor.configured_item.loot.limit").getString();
            return;
        }
        // Uses the simple dungeon chest table unless a rule already has it, then falls back to a
        // numbered custom name; with three rules it becomes custom:chests/new_rule_4.
        String table = rules.stream().noneMatch(rule -> rule.table().equals("minecraft:chests/simple_dungeon"))
                ? "minecraft:chests/simple_dungeon"
                : "custom:chests/new_rule_" + (rules.size() + 1);
        rules.add(ConfiguredItemDraft.LootRuleDraft.create(table));
        selected = rules.size() - 1;
        loadSelected();
    }

    private void chooseTableMatch() {
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                TABLE_MATCHES.stream().map(value -> Component.m_237115_(
                        "screen.talent_editor.configured_item.loot.match." + value.serializedName())).toList(),
                tableMatchIndex, index -> {
                    this.tableMatchIndex = index;
                    updateTableMatchLabel();
                    this.status = "";
                }, this.f_96544_);
    }

    /**
     * Deletes without saving the fields, since the edited rule is discarded anyway.
     */
    private void deleteRule() {
        if (selected < 0) {
            return;
        }
        rules.remove(selected);
        // Keeps the same index so the following rule takes its place, or steps back when the last
        // was removed: deleting index 2 of 3 selects index 1.
        selected = rules.isEmpty() ? -1 : Math.min(selected, rules.size() - 1);
        loadSelected();
    }

    private void openConditions() {
        // Saving first means the conditions screen receives the rule with the values currently
        // typed in the form.
        if (this.f_96541_ == null || selected < 0 || !saveSelected()) {
            return;
        }
        this.f_96541_.m_91152_(new ConfiguredItemLootConditionScreen(this, bootstrap, rules.get(selected)));
    }

    /**
     * Swaps in a whole rule for the selected one, refusing it with a status message if it shares a
     * scope with any other rule, and returns whether it was stored.
     */
    boolean replaceSelectedConditions(ConfiguredItemDraft.LootRuleDraft rule) {
        if (selected < 0 || selected >= rules.size()) {
            return false;
        }
        for (int index = 0; index < rules.size(); index++) {
            if (index != selected && rules.get(index).sameScope(rule)) {
                this.status = Component.m_237115_("screen.talent_editor.configured_item.loot.duplicate_scope").getString();
                return false;
            }
        }
        rules.set(selected, rule);
        this.status = "";
        return true;
    }

    private boolean saveSelected() {
        // No selection means nothing to save, so callers such as addRule can go on.
        if (selected < 0) {
            return true;
        }
        String rawTable = tableField.m_94155_().strip();
        ConfiguredItemLootTableMatch tableMatch = TABLE_MATCHES.get(tableMatchIndex);
        double chance;
        int minimum;
        int maximum;
        // Number parsing runs before the table check, so a bad number is reported even when the
        // table expression is also wrong.
        try {
            chance = Double.parseDouble(chanceField.m_94155_().strip());
            minimum = Integer.parseInt(minimumField.m_94155_().strip());
            maximum = Integer.parseInt(maximumField.m_94155_().strip());
        } catch (NumberFormatException ignored) {
            return invalid("screen.talent_editor.configured_item.loot.invalid_numbers");
        }
        try {
            // The error wording depends on the match mode: a regex that fails is reported as an
            // invalid regex, other modes as an invalid table.
            ConfiguredItemLootRule.validateTableExpression(tableMatch, rawTable);
        } catch (IllegalArgumentException ignored) {
            return invalid(tableMatch == ConfiguredItemLootTableMatch.REGEX
                    ? "screen.talent_editor.configured_item.loot.invalid_regex"
                    : "screen.talent_editor.configured_item.loot.invalid_table");
        }
        // Chance must be a finite probability in 0 to 1 (isFinite also rejects NaN), and counts
        // must satisfy 1 <= minimum <= maximum <= 64.
        if (!Double.isFinite(chance) || chance < 0.0 || chance > 1.0
                || minimum < 1 || maximum < minimum || maximum > 64) {
            return invalid("screen.talent_editor.configured_item.loot.invalid_numbers");
        }
        for (int index = 0; index < rules.size(); index++) {
            // The candidate carries the new values so the scope comparison uses what is about to
            // be saved, not the stored rule.
            ConfiguredItemDraft.LootRuleDraft candidate = rules.get(selected).withValues(
                    tableMatch.serializedName(), rawTable, chance, minimum, maximum
            );
            if (index != selected && rules.get(index).sameScope(candidate)) {
                return invalid("screen.talent_editor.configured_item.loot.duplicate_table");
            }
        }
        // Written only after every check has passed, so a failed save leaves the stored rule
        // unchanged.
        rules.set(selected, rules.get(selected).withValues(
                tableMatch.serializedName(), rawTable, chance, minimum, maximum
        ));
        return true;
    }

    private boolean invalid(String key) {
        this.status = Component.m_237115_(key).getString();
        return false;
    }

    private void loadSelected() {
        boolean active = selected >= 0;
        this.tableField.m_94186_(active);
        this.chanceField.m_94186_(active);
        this.minimumField.m_94186_(active);
        this.maximumField.m_94186_(active);
        this.tableMatchButton.f_93623_ = active;
        this.deleteButton.f_93623_ = active;
        this.conditionsButton.f_93623_ = active;
        // Previous and Next are enabled only when a neighbouring rule exists in that direction.
        this.previousButton.f_93623_ = active && selected > 0;
        this.nextButton.f_93623_ = active && selected + 1 < rules.size();
        // With no rules, the fields are emptied and the match reset to the first entry so nothing
        // from a deleted rule stays visible.
        if (!active) {
            tableMatchIndex = 0;
            updateTableMatchLabel();
            tableField.m_94144_("");
            chanceField.m_94144_("");
            minimumField.m_94144_("");
            maximumField.m_94144_("");
            return;
        }
        ConfiguredItemDraft.LootRuleDraft rule = rules.get(selected);
        // indexOf returns -1 for an unknown stored match name, which falls back to index 0 rather
        // than failing on the list lookup.
        tableMatchIndex = Math.max(0, TABLE_MATCHES.stream()
                .map(ConfiguredItemLootTableMatch::serializedName).toList().indexOf(rule.tableMatch()));
        updateTableMatchLabel();
        tableField.m_94144_(rule.table());
        chanceField.m_94144_(formatDecimal(rule.chance()));
        minimumField.m_94144_(Integer.toString(rule.minCount()));
        maximumField.m_94144_(Integer.toString(rule.maxCount()));
        // A freshly loaded rule is valid, so an earlier error no longer applies.
        this.status = "";
    }

    private void updateTableMatchLabel() {
        // Guards calls made before the widgets have been created.
        if (tableMatchButton == null) {
            return;
        }
        tableMatchButton.m_93666_(Component.m_237115_(
                "screen.talent_editor.configured_item.loot.match."
                        + TABLE_MATCHES.get(tableMatchIndex).serializedName()));
    }

    private void apply() {
        if (!saveSelected()) {
            return;
        }
        // The parent receives an unmodifiable copy, so later changes to this screen's list can't
        // affect it.
        parent.updateLootRules(List.copyOf(rules));
        returnParent();
    }

    /**
     * Produces the shortest plain text for the chance field: 1.0 becomes 1, 0.25 stays 0.25, and
     * 1.0E-7 becomes 0.0000001 instead of scientific notation; non-finite values fall back to
     * Double.toString.
     */
    private static String formatDecimal(double value) {
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private void returnParent() {
        // Without a client instance there is nowhere to switch to, so the call does nothing.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // EditorScreen keeps the typed text; the picked table match is kept here.
        int keptMatch = tableMatchIndex;
        super.m_6574_(minecraft, width, height);
        tableMatchIndex = keptMatch;
        updateTableMatchLabel();
    }

    @Override
    public void m_7379_() {
        returnParent();
    }
}

/*
 * Edits the two optional gate conditions, enabledWhen and disabledWhen, on one advanced action of
 * a talent draft. The action's JSON is read from the owner's draft into working. A side picked in
 * the left list is loaded into a mode plus text fields. storeCurrent writes those fields back into
 * working or rejects them with a status message. save puts working into the draft, clears
 * validation and returns to the parent screen. The modes are 0 for no condition, 1 for a
 * has_talent check, 2 for an expression comparison, and 3 for any other type, which is left
 * untouched. Switching sides stores the current side first, so invalid input blocks the switch.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.NumericExpression;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentActionGateScreen extends EditorScreen {
    /**
     * The index into this list is what `operator` holds and what the operator popup returns; the
     * token at that index is written to JSON.
     */
    private static final List<String> OPERATORS = List.of("lt", "lte", "eq", "neq", "gte", "gt");

    private final Screen parent;
    private final TalentEditScreen owner;
    private final TalentDraft.AdvancedActionLocation location;
    private final int triggerIndex;
    private final int actionIndex;
    /**
     * Index 0 is the enabled side and 1 the disabled side; `selected` indexes this array and the
     * list rows.
     */
    private final String[] keys = {"enabledWhen", "disabledWhen"};
    /**
     * Edits land here first and reach the draft only through save.
     */
    private JsonObject working;
    private int selected;
    /**
     * 3 means a stored type this screen cannot edit; the popup offers only 0 to 2.
     */
    private int mode;
    private int operator;
    private EditBox talentId;
    private EditBox left;
    private EditBox right;
    private Button modeButton;
    private Button operatorButton;
    private Button chooseTalentButton;
    private final EditorOptionPopup options = new EditorOptionPopup();
    private String status = "";

    TalentActionGateScreen(
            Screen parent,
            TalentEditScreen owner,
            TalentDraft.AdvancedActionLocation location,
            int triggerIndex,
            int actionIndex
    ) {
        super(Component.m_237115_("screen.talent_editor.action_gate.title"));
        this.parent = parent;
        this.owner = owner;
        this.location = location;
        this.triggerIndex = triggerIndex;
        this.actionIndex = actionIndex;
        // Taken once at construction, so later draft changes made elsewhere are not seen here.
        this.working = owner.draft().advancedAction(location, triggerIndex, actionIndex);
    }

    @Override
    protected void m_7856_() {
        // Width is capped at 620 and the list column is 38% clamped to 110..190; a 500 px screen
        // gives width 468, list 177 and a detail width of 279.
        int width = Math.min(620, this.f_96543_ - 32);
        int fullLeft = (this.f_96543_ - width) / 2;
        int listWidth = Math.min(190, Math.max(110, width * 38 / 100));
        int detailLeft = fullLeft + listWidth + 12;
        int detailWidth = width - listWidth - 12;
        // In mode 3 the popup highlights entry 2 because the index is clamped, and choosing any
        // entry replaces the unsupported mode.
        modeButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> options.open(
                Component.m_237115_("screen.talent_editor.option.choose"),
                List.of(0, 1, 2).stream().map(index -> Component.m_237115_(
                        "screen.talent_editor.action_gate.mode." + index)).toList(), Math.min(mode, 2), index -> {
                    mode = index;
                    status = "";
                    updateControls();
                }, this.f_96544_
        )).m_252987_(detailLeft, 43, detailWidth, 20).m_253136_());
        // The talent field and the left expression field share row y 87; updateControls shows only
        // the one that fits the mode.
        talentId = field(detailLeft, 87, detailWidth - 96, 256);
        chooseTalentButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.action_gate.choose"),
                button -> chooseTalent()
        ).m_252987_(detailLeft + detailWidth - 90, 87, 90, 20).m_253136_());
        left = field(detailLeft, 87, detailWidth, 512);
        operatorButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> options.open(
                Component.m_237115_("screen.talent_editor.option.choose"),
                OPERATORS.stream().map(operator -> Component.m_237115_(
                        "screen.talent_editor.expression_condition.operator_help." + operator)).toList(),
                operator,
                index -> {
                    this.operator = index;
                    updateControls();
                },
                this.f_96544_
        )).m_252987_(detailLeft, 117, detailWidth, 20).m_253136_());
        right = field(detailLeft, 147, detailWidth, 512);

        int buttonWidth = (width - 12) / 3;
        m_142416_(EditorWidgets.button(
                Component.m_237115_("gui.cancel"),
                button -> close()
        ).m_252987_(fullLeft, this.f_96544_ - 28, buttonWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.action_gate.clear"),
                button -> clear()
        ).m_252987_(fullLeft + buttonWidth + 6, this.f_96544_ - 28, buttonWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(
                Component.m_237115_("gui.done"),
                button -> save()
        ).m_252987_(fullLeft + (buttonWidth + 6) * 2, this.f_96544_ - 28,
                width - (buttonWidth + 6) * 2, 20).m_253136_());
        // Runs last because load writes into the widgets made above.
        load();
    }

    private EditBox field(int x, int y, int width, int maxLength) {
        EditBox box = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        box.m_94199_(maxLength);
        m_142416_(box);
        return box;
    }

    private void load() {
        // A missing key or a non-object value under it both load as mode 0.
        JsonObject condition = working.has(keys[selected]) && working.get(keys[selected]).isJsonObject()
                ? working.getAsJsonObject(keys[selected]) : null;
        String type = condition == null ? "" : string(condition, "type");
        // Only the talent_editor namespace is stripped, so "talent_editor:has_talent" gives mode 1
        // while "other:has_talent" gives mode 3.
        if (type.startsWith("talent_editor:")) {
            type = type.substring("talent_editor:".length());
        }
        mode = condition == null ? 0 : type.equals("has_talent") ? 1
                : type.equals("expression_compare") ? 2 : 3;
        talentId.m_94144_(condition == null ? "" : string(condition, "talent"));
        // A blank or missing side expression shows as "0".
        left.m_94144_(condition == null ? "0" : defaulted(string(condition, "left"), "0"));
        right.m_94144_(condition == null ? "0" : defaulted(string(condition, "right"), "0"));
        // A new condition starts at "gte" (index 4); an unrecognised stored operator gives -1,
        // clamped to 0, "lt".
        operator = Math.max(0, OPERATORS.indexOf(condition == null ? "gte" : string(condition, "operator")));
        // The notice is shown because storeCurrent leaves a mode 3 condition as it is.
        status = mode == 3 ? Component.m_237115_("screen.talent_editor.action_gate.unsupported")
                .getString() : "";
        updateControls();
    }

    private void updateControls() {
        modeButton.m_93666_(Component.m_237115_("screen.talent_editor.action_gate.mode." + mode));
        // The talent field and chooser appear only in mode 1, and both expression fields and the
        // operator appear only in mode 2; mode 0 and 3 show none.
        talentId.f_93624_ = mode == 1;
        chooseTalentButton.f_93624_ = mode == 1;
        left.f_93624_ = mode == 2;
        right.f_93624_ = mode == 2;
        operatorButton.f_93624_ = mode == 2;
        operatorButton.m_93666_(Component.m_237115_("screen.talent_editor.expression_condition"
                + ".operator_help." + OPERATORS.get(operator)));
    }

    private void chooseTalent() {
        // Ignores clicks outside talent mode or when no client is attached.
        if (mode != 1 || f_96541_ == null) {
            return;
        }
        f_96541_.m_91152_(new ResourceReferencePickerScreen(
                this,
                ResourceReferencePickerScreen.Source.TALENT,
                owner.bootstrap(),
                id -> {
                    talentId.m_94144_(id.toString());
                    // The picked ID goes into working at once because init, which runs again when
                    // this screen is shown, reloads the fields from working through load.
                    storeCurrent();
                }
        ));
    }

    private void clear() {
        // Removing the key and reloading leaves this side in mode 0 with default field values.
        working.remove(keys[selected]);
        load();
    }

    private void save() {
        // On invalid input the screen stays open with status explaining why.
        if (!storeCurrent()) {
            return;
        }
        // The whole object goes back, both sides and any other action keys.
        owner.draft().putAdvancedAction(location, triggerIndex, actionIndex, working);
        ClientEditorState.clearValidation();
        close();
    }

    private boolean storeCurrent() {
        // An unsupported condition counts as stored as it is, so save and side switches still
        // proceed.
        if (mode == 3) {
            return true;
        }
        if (mode == 0) {
            working.remove(keys[selected]);
            status = "";
            return true;
        }
        JsonObject condition = new JsonObject();
        if (mode == 1) {
            // A null from the parse means the text is not a valid resource location, and nothing
            // is written.
            ResourceLocation id = ResourceLocation.m_135820_(talentId.m_94155_().strip());
            if (id == null) {
                status = "Invalid talent ID";
                return false;
            }
            condition.addProperty("type", "talent_editor:has_talent");
            condition.addProperty("talent", id.toString());
        } else {
            String leftValue = left.m_94155_().strip();
            String rightValue = right.m_94155_().strip();
            try {
                // Both sides are compiled only to validate them; the stripped text, not the
                // compiled form, is stored, and the exception message becomes the status.
                NumericExpression.compile(leftValue);
                NumericExpression.compile(rightValue);
            } catch (IllegalArgumentException error) {
                status = error.getMessage() == null ? "Invalid expression" : error.getMessage();
                return false;
            }
            condition.addProperty("type", "talent_editor:expression_compare");
            condition.addProperty("left", leftValue);
            condition.addProperty("operator", OPERATORS.get(operator));
            condition.addProperty("right", rightValue);
        }
        working.add(keys[selected], condition);
        status = "";
        return true;
    }

    private void selectSide(int index) {
        // Clicking the selected row does nothing, and an invalid current side keeps the selection
        // so the typed input stays put.
        if (index == selected || !storeCurrent()) {
            return;
        }
        selected = index;
        load();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The same layout arithmetic as init, so list rows line up with the hit tests in the mouse
        // handler.
        int width = Math.min(620, this.f_96543_ - 32);
        int fullLeft = (this.f_96543_ - width) / 2;
        int listWidth = Math.min(190, Math.max(110, width * 38 / 100));
        int detailLeft = fullLeft + listWidth + 12;
        EditorTheme.panel(graphics, fullLeft - 7, 27, width + 14,
                this.f_96544_ >= 260 ? 178 : 155);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, this.f_96543_);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.action_gate"
                + ".direction_list"), fullLeft + 3, 46, 0xFF9AAFC4, false);
        for (int index = 0; index < keys.length; index++) {
            // Rows are 34 px apart from y 69, each with a 27 px band from rowY-4; row 1 spans y 99
            // to 125.
            int rowY = 69 + index * 34;
            boolean hovered = mouseX >= fullLeft && mouseX < fullLeft + listWidth
                    && mouseY >= rowY - 4 && mouseY < rowY + 23;
            if (selected == index || hovered) {
                graphics.m_280509_(fullLeft, rowY - 4, fullLeft + listWidth, rowY + 23,
                        selected == index ? 0x7050A0E8 : 0x404A90E2);
            }
            String title = Component.m_237115_(index == 0
                    ? "screen.talent_editor.action_gate.enabled"
                    : "screen.talent_editor.action_gate.disabled").getString();
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(title, listWidth - 8),
                    fullLeft + 4, rowY, 0xFFE6EEF7, false);
            // The selected row shows its live, unsaved mode, while the other row summarises what
            // is stored in working.
            String detail = index == selected ? Component.m_237115_("screen.talent_editor"
                    + ".action_gate.mode." + mode).getString() : conditionSummary(index);
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(detail, listWidth - 8),
                    fullLeft + 4, rowY + 11, 0xFF9AAFC4, false);
        }
        if (mode == 1) {
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.action_gate"
                    + ".talent_label"), detailLeft, 73, 0xFF9AAFC4, false);
        }
        if (mode == 2) {
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.expression_condition"
                    + ".left"), detailLeft, 73, 0xFF9AAFC4, false);
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.expression_condition"
                    + ".right"), detailLeft, 138, 0xFF9AAFC4, false);
        }
        if (this.f_96544_ >= 260) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_("screen"
                    + ".talent_editor.action_gate.help").getString(), width), fullLeft, 190, 0xFF9AAFC4, false);
        }
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, width), fullLeft, this.f_96544_ - 47,
                    0xFFFF7777, false);
        }
        // The popup is drawn after everything else so it lies on top.
        options.render(graphics, f_96547_, this.f_96543_, this.f_96544_);
    }

    private String conditionSummary(int index) {
        // Unlike load, any namespace with a matching suffix counts here.
        if (!working.has(keys[index]) || !working.get(keys[index]).isJsonObject()) {
            return Component.m_237115_("screen.talent_editor.action_gate.mode.0").getString();
        }
        String type = string(working.getAsJsonObject(keys[index]), "type");
        if (type.equals("has_talent") || type.endsWith(":has_talent")) {
            return Component.m_237115_("screen.talent_editor.action_gate.mode.1").getString();
        }
        if (type.equals("expression_compare") || type.endsWith(":expression_compare")) {
            return Component.m_237115_("screen.talent_editor.action_gate.mode.2").getString();
        }
        return Component.m_237115_("screen.talent_editor.action_gate.mode.3").getString();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The popup takes clicks first so that, while open, it can take them before the list rows
        // and widgets.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) {
            return true;
        }
        if (button == 0) {
            int width = Math.min(620, this.f_96543_ - 32);
            int left = (this.f_96543_ - width) / 2;
            int listWidth = Math.min(190, Math.max(110, width * 38 / 100));
            // The hit bands match the rows drawn in render.
            for (int i = 0; i < keys.length; i++) {
                int rowY = 69 + i * 34;
                if (mouseX >= left && mouseX < left + listWidth && mouseY >= rowY - 4 && mouseY < rowY + 23) {
                    selectSide(i);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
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
        // Typed characters are consumed while the popup is open, so the text fields do not receive
        // them.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private static String string(JsonObject object, String key) {
        // Missing keys and arrays or objects all read as the empty string.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    private static String defaulted(String value, String fallback) {
        return value.isBlank() ? fallback : value;
    }

    private void close() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // EditorScreen keeps the typed text; the picked mode and operator are kept here.
        int keptMode = mode;
        int keptOperator = operator;
        String keptStatus = status;
        // super reruns init and so load, which would otherwise reset these three from working and
        // lose an unsaved mode or operator choice.
        super.m_6574_(minecraft, width, height);
        mode = keptMode;
        operator = keptOperator;
        status = keptStatus;
        updateControls();
    }

    @Override
    public void m_7379_() {
        // Closing this way returns to the parent without writing working to the draft.
        close();
    }
}

/*
 * Edits a trigger's comparison condition of two numeric expressions joined by an operator, then
 * writes it into the owning TalentEditScreen's draft. The constructor reads the current condition
 * once to pick the starting operator and to decide whether a non-expression condition will be
 * replaced; widget setup re-reads it to fill the two text fields. Operator choice goes through an
 * EditorOptionPopup, which gets first claim on mouse, scroll, key and typed-character input while
 * open. Done validates both expressions before touching the draft, Clear removes the condition,
 * and every exit goes through returnParent.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.NumericExpression;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TalentExpressionConditionScreen extends EditorScreen {
    /**
     * Order matters: operatorIndex indexes this list, and each entry is appended to translation
     * keys for the button label and popup help.
     */
    private static final List<String> OPERATORS = List.of("lt", "lte", "eq", "neq", "gte", "gt");

    private final Screen returnScreen;
    private final TalentEditScreen owner;
    private final int triggerRawIndex;
    private final boolean replacingOtherCondition;

    private EditBox left;
    private EditBox right;
    private int operatorIndex;
    private Button operatorButton;
    private final EditorOptionPopup options = new EditorOptionPopup();
    private String status = "";

    TalentExpressionConditionScreen(Screen returnScreen, TalentEditScreen owner, int triggerRawIndex) {
        super(Component.m_237115_("screen.talent_editor.expression_condition.title"));
        this.returnScreen = returnScreen;
        this.owner = owner;
        this.triggerRawIndex = triggerRawIndex;
        TalentDraft.ExpressionConditionDraft condition = owner.draft().triggerExpressionCondition(triggerRawIndex);
        // True only when a condition exists but is not an expression one, so Done would overwrite
        // it; the render method then shows a warning instead of the help text.
        this.replacingOtherCondition = condition.hadCondition() && !condition.expression();
        // indexOf gives -1 for an unknown or absent operator, which clamps to 0 ("lt").
        this.operatorIndex = Math.max(0, OPERATORS.indexOf(condition.operator()));
    }

    @Override
    protected void m_7856_() {
        TalentDraft.ExpressionConditionDraft condition = owner.draft().triggerExpressionCondition(triggerRawIndex);
        // Panel width is capped at 650 and centered with a 16-pixel margin each side; a
        // 500-pixel-wide screen gives width 468 and x 16.
        int width = Math.min(650, f_96543_ - 32);
        int x = (f_96543_ - width) / 2;
        // A condition that is not an expression one starts both fields at "0" rather than showing
        // its old values.
        left = field(x, 61, width, condition.expression() ? condition.left() : "0");
        operatorButton = m_142416_(EditorWidgets.button(operatorLabel(), button -> options.open(
                Component.m_237115_("screen.talent_editor.option.choose"),
                OPERATORS.stream().map(value -> Component.m_237115_(
                        "screen.talent_editor.expression_condition.operator_help." + value)).toList(),
                operatorIndex, index -> {
                    // The popup callback updates the index and relabels the button immediately;
                    // nothing reaches the draft until Done.
                    operatorIndex = index;
                    operatorButton.m_93666_(operatorLabel());
                }, f_96544_)).m_252987_(x, 101, width, 20).m_253136_());
        right = field(x, 141, width, condition.expression() ? condition.right() : "0");
        // Three buttons share the row with two 6-pixel gaps; for width 650, buttonWidth is 212 and
        // Done gets 650 - 436 = 214, absorbing the division remainder.
        int buttonWidth = (width - 12) / 3;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> returnParent())
                .m_252987_(x, f_96544_ - 28, buttonWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_(
                "screen.talent_editor.expression_condition.clear"), button -> clear())
                .m_252987_(x + buttonWidth + 6, f_96544_ - 28, buttonWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> apply())
                .m_252987_(x + (buttonWidth + 6) * 2, f_96544_ - 28, width - (buttonWidth + 6) * 2, 20)
                .m_253136_());
    }

    private EditBox field(int x, int y, int width, String value) {
        EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(512);
        field.m_94144_(value);
        // Any edit in either field clears the error message from a failed Done.
        field.m_94151_(ignored -> status = "");
        m_142416_(field);
        return field;
    }

    private Component operatorLabel() {
        return Component.m_237110_("screen.talent_editor.expression_condition.operator",
                new Object[]{Component.m_237115_("screen.talent_editor.expression_condition.operator_help."
                        + OPERATORS.get(operatorIndex))});
    }

    private void apply() {
        try {
            String leftExpression = left.m_94155_().strip();
            String rightExpression = right.m_94155_().strip();
            // Compiling only validates; the results are discarded and the stripped source text is
            // what gets stored. A failure throws IllegalArgumentException before the draft is
            // changed.
            NumericExpression.compile(leftExpression);
            NumericExpression.compile(rightExpression);
            owner.draft().updateTriggerExpressionCondition(triggerRawIndex, leftExpression,
                    OPERATORS.get(operatorIndex), rightExpression);
            // Runs after the draft update and before leaving, so the change is in place first.
            ClientEditorState.clearValidation();
            returnParent();
        } catch (IllegalArgumentException exception) {
            // Falls back to a fixed message when the exception carries none.
            status = exception.getMessage() == null
                    ? "Invalid expression"
                    : exception.getMessage();
        }
    }

    private void clear() {
        // Removes the trigger's condition regardless of type, then leaves like Done.
        owner.draft().clearTriggerCondition(triggerRawIndex);
        ClientEditorState.clearValidation();
        returnParent();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and panel are drawn before the widgets, labels and text after them, and the
        // popup last so it covers everything else.
        m_280273_(graphics);
        int width = Math.min(650, f_96543_ - 32);
        int x = (f_96543_ - width) / 2;
        EditorTheme.panel(graphics, x - 7, 27, width + 14, 151);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        label(graphics, "left", x, 48);
        label(graphics, "right", x, 128);
        graphics.m_280554_(f_96547_, Component.m_237115_(replacingOtherCondition
                ? "screen.talent_editor.expression_condition.replace_warning"
                : "screen.talent_editor.expression_condition.help"), x, 185,
                width, replacingOtherCondition ? 16755285 : -6639676);
        if (!status.isBlank()) {
            // The error is cut to the panel width so it stays on one line.
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, width), x, f_96544_ - 47,
                    -1008741, false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        if (options.mouseScrolled(scrollY, f_96544_)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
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
        // While the popup is open every typed character is swallowed, so the text fields behind it
        // receive none.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "screen.talent_editor.expression_condition." + key), x, y, -6639676, false);
    }

    private void returnParent() {
        // A TalentTriggerScreen parent is asked to refresh so it shows the draft changes made
        // here.
        if (returnScreen instanceof TalentTriggerScreen triggerScreen) {
            triggerScreen.refreshAdvancedChanges();
        }
        if (f_96541_ != null) {
            f_96541_.m_91152_(returnScreen);
        }
    }

    @Override
    public void m_7379_() {
        // Closing this screen takes the same path as Cancel, so nothing is applied.
        returnParent();
    }
}

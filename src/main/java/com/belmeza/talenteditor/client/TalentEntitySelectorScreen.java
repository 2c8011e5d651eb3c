/*
 * Edits one SelectorDraft for TalentAdvancedActionScreen. Target, relation and order are chosen
 * through a shared EditorOptionPopup as indexes into fixed lists, while radius and limit are typed
 * into two fields. The constructor maps the draft's strings to indexes and keeps radius and limit
 * to seed the fields once m_7856_ builds them. Done validates both numbers and hands a new
 * SelectorDraft to parent.applySelector before returning to the parent; cancel and m_7379_ go back
 * without applying. Relation and order buttons are active only for the nearby target.
 */
package com.belmeza.talenteditor.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class TalentEntitySelectorScreen extends EditorScreen {
    /**
     * Only "nearby" activates relation and order in updateWidgets.
     */
    private static final List<String> TARGETS = List.of("self", "event_entity", "damage_source", "nearby");
    private static final List<String> RELATIONS = List.of("any", "ally", "enemy");
    private static final List<String> ORDERS = List.of("nearest", "farthest", "random");

    private final TalentAdvancedActionScreen parent;
    private int targetIndex;
    private int relationIndex;
    private int orderIndex;
    private EditBox radiusField;
    private EditBox limitField;
    private Button targetButton;
    private Button relationButton;
    private Button orderButton;
    private final EditorOptionPopup options = new EditorOptionPopup();
    private String status = "";
    /**
     * Held because the fields that show them are created later, in m_7856_.
     */
    private final double initialRadius;
    private final int initialLimit;

    TalentEntitySelectorScreen(TalentAdvancedActionScreen parent,
                               TalentAdvancedActionScreen.SelectorDraft draft) {
        super(Component.m_237115_("screen.talent_editor.advanced_selector.title"));
        this.parent = parent;
        // A value missing from its list gives indexOf -1, which Math.max turns into 0, the first
        // entry.
        this.targetIndex = Math.max(0, TARGETS.indexOf(draft.target()));
        this.relationIndex = Math.max(0, RELATIONS.indexOf(draft.relation()));
        this.orderIndex = Math.max(0, ORDERS.indexOf(draft.order()));
        this.initialRadius = draft.radius();
        this.initialLimit = draft.limit();
    }

    @Override
    protected void m_7856_() {
        int formWidth = Math.min(560, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int gap = 6;
        int half = (formWidth - gap) / 2;

        // The label starts empty; updateWidgets at the end of m_7856_ fills all three choice
        // labels.
        targetButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button ->
                options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                        TARGETS.stream().map(value -> Component.m_237115_(
                                "screen.talent_editor.advanced_selector.target." + value)).toList(),
                        targetIndex, index -> {
                            targetIndex = index;
                            updateWidgets();
                        }, this.f_96544_)).m_252987_(x, 47, formWidth, 20).m_253136_());
        // Radius prints through Double.toString, so 8 shows as "8.0", which apply parses back to
        // the same value.
        radiusField = field(x, 82, half, Double.toString(initialRadius));
        limitField = field(x + half + gap, 82, formWidth - half - gap, Integer.toString(initialLimit));

        relationButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button ->
                options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                        RELATIONS.stream().map(value -> Component.m_237115_(
                                "screen.talent_editor.advanced_selector.relation." + value)).toList(),
                        relationIndex, index -> {
                            relationIndex = index;
                            updateWidgets();
                        }, this.f_96544_)).m_252987_(x, 117, half, 20).m_253136_());
        orderButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button ->
                options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                        ORDERS.stream().map(value -> Component.m_237115_(
                                "screen.talent_editor.advanced_selector.order." + value)).toList(),
                        orderIndex, index -> {
                            orderIndex = index;
                            updateWidgets();
                        }, this.f_96544_)).m_252987_(x + half + gap, 117, formWidth - half - gap, 20).m_253136_());

        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"),
                button -> returnParent()).m_252987_(x, this.f_96544_ - 28, 80, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"),
                button -> apply()).m_252987_(x + 86, this.f_96544_ - 28, formWidth - 86, 20).m_253136_());
        updateWidgets();
    }

    private EditBox field(int x, int y, int width, String value) {
        EditBox result = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        result.m_94199_(16);
        result.m_94144_(value);
        // Any edit clears the error line.
        result.m_94151_(ignored -> status = "");
        m_142416_(result);
        return result;
    }

    private void updateWidgets() {
        // Runs from m_7856_ and from popup callbacks; returns while the widgets have not been
        // created.
        if (targetButton == null) {
            return;
        }
        String target = TARGETS.get(targetIndex);
        targetButton.m_93666_(Component.m_237110_("screen.talent_editor.advanced_selector.target",
                Component.m_237115_("screen.talent_editor.advanced_selector.target." + target)));
        // Relation and order are relabelled even while inactive, so their chosen values stay
        // visible and are kept.
        boolean nearby = target.equals("nearby");
        relationButton.f_93623_ = nearby;
        orderButton.f_93623_ = nearby;
        limitField.m_94186_(nearby);
        relationButton.m_93666_(Component.m_237110_("screen.talent_editor.advanced_selector.relation",
                Component.m_237115_("screen.talent_editor.advanced_selector.relation."
                        + RELATIONS.get(relationIndex))));
        orderButton.m_93666_(Component.m_237110_("screen.talent_editor.advanced_selector.order",
                Component.m_237115_("screen.talent_editor.advanced_selector.order."
                        + ORDERS.get(orderIndex))));
    }

    private void apply() {
        try {
            double radius = Double.parseDouble(radiusField.m_94155_().strip());
            int limit = Integer.parseInt(limitField.m_94155_().strip());
            // Accepted ranges are a finite radius of 0.5..64 and a whole limit of 1..256.
            // Out-of-range values reuse the parse-failure path, so a radius of "0.4" or a limit of
            // "300" or "2.5" all show the same message.
            if (!Double.isFinite(radius) || radius < 0.5D || radius > 64.0D
                    || limit < 1 || limit > 256) {
                throw new NumberFormatException();
            }
            // Relation, order and limit are saved, and limit is validated, even when the target is
            // not nearby.
            parent.applySelector(new TalentAdvancedActionScreen.SelectorDraft(
                    TARGETS.get(targetIndex), radius, RELATIONS.get(relationIndex),
                    ORDERS.get(orderIndex), limit));
            returnParent();
        } catch (NumberFormatException exception) {
            // On failure the screen stays open with the message shown.
            status = Component.m_237115_("screen.talent_editor.advanced_selector.invalid").getString();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int formWidth = Math.min(560, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        EditorTheme.panel(graphics, x - 7, 28, formWidth + 14, 116);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.advanced_selector.radius"),
                x, 70, -6639676, false);
        // This x equals limitField's x, since (formWidth-6)/2 + 6 is half + gap.
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.advanced_selector.limit"),
                x + (formWidth - 6) / 2 + 6, 70, -6639676, false);
        graphics.m_280554_(f_96547_,
                Component.m_237115_("screen.talent_editor.advanced_selector.help"),
                x, 151, formWidth, -6639676);
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, status, x, this.f_96544_ - 47, -1008741, false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The popup takes clicks first so they do not reach the buttons beneath it.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) {
            return true;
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
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void returnParent() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_7379_() {
        // Leaving this way discards the edits, as cancel does.
        returnParent();
    }
}

/*
 * Edits a talent's lifecycle settings: a duration in ticks, a draw count after which it is
 * removed, and three retain flags. The constructor copies the flags from the parent's current
 * lifecycle into fields, and each toggle button flips its flag and relabels itself. Widget setup
 * refills both number fields from parent.lifecycle(). Done parses and range-checks the numbers and
 * only then passes a new LifecycleDraft to parent.applyLifecycle; Cancel and close just switch to
 * the return screen.
 */
package com.belmeza.talenteditor.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TalentLifecycleScreen extends EditorScreen {
    private final TalentEditScreen parent;
    private final Screen returnScreen;

    private EditBox duration;
    private EditBox draws;
    private boolean retainEffects;
    private boolean retainCategory;
    private boolean retainTriggers;
    private Button effectsButton;
    private Button categoryButton;
    private Button triggersButton;
    private String status = "";

    TalentLifecycleScreen(TalentEditScreen parent) {
        // The edit screen is both the source of the lifecycle and the screen returned to.
        this(parent, parent);
    }

    TalentLifecycleScreen(TalentEditScreen parent, Screen returnScreen) {
        super(Component.m_237115_("screen.talent_editor.lifecycle.title"));
        this.parent = parent;
        this.returnScreen = returnScreen;
        TalentDraft.LifecycleDraft lifecycle = parent.lifecycle();
        // Because the flags live in fields, toggles survive widget rebuilding, while the number
        // fields are refilled from the parent each time.
        retainEffects = lifecycle.retainEffects();
        retainCategory = lifecycle.retainCategoryContribution();
        retainTriggers = lifecycle.retainTriggers();
    }

    @Override
    protected void m_7856_() {
        TalentDraft.LifecycleDraft lifecycle = parent.lifecycle();
        int width = Math.min(520, f_96543_ - 32);
        int x = (f_96543_ - width) / 2;
        duration = field(x, 58, width, Integer.toString(lifecycle.durationTicks()));
        draws = field(x, 101, width, Integer.toString(lifecycle.removeAfterDraws()));
        // Effects and category share a row split around a 6-pixel gap; width 467 gives half 230
        // and category 467 - 236 = 231.
        int half = (width - 6) / 2;
        effectsButton = m_142416_(EditorWidgets.button(effectsLabel(), button -> {
            retainEffects = !retainEffects;
            effectsButton.m_93666_(effectsLabel());
        }).m_252987_(x, 144, half, 20).m_253136_());
        categoryButton = m_142416_(EditorWidgets.button(categoryLabel(), button -> {
            retainCategory = !retainCategory;
            categoryButton.m_93666_(categoryLabel());
        }).m_252987_(x + half + 6, 144, width - half - 6, 20).m_253136_());
        triggersButton = m_142416_(EditorWidgets.button(triggersLabel(), button -> {
            retainTriggers = !retainTriggers;
            triggersButton.m_93666_(triggersLabel());
        }).m_252987_(x, 174, width, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> returnParent())
                .m_252987_(x, f_96544_ - 28, 80, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> apply())
                .m_252987_(x + 86, f_96544_ - 28, width - 86, 20).m_253136_());
    }

    private EditBox field(int x, int y, int width, String value) {
        EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        // Ten characters is enough for the largest accepted duration, 172800000, which has nine
        // digits.
        field.m_94199_(10);
        field.m_94144_(value);
        m_142416_(field);
        return field;
    }

    private Component effectsLabel() {
        return Component.m_237110_("screen.talent_editor.lifecycle.retain_effects",
                new Object[]{yesNo(retainEffects)});
    }

    private Component categoryLabel() {
        return Component.m_237110_("screen.talent_editor.lifecycle.retain_category",
                new Object[]{yesNo(retainCategory)});
    }

    private Component triggersLabel() {
        return Component.m_237110_("screen.talent_editor.lifecycle.retain_triggers",
                new Object[]{yesNo(retainTriggers)});
    }

    private static Component yesNo(boolean value) {
        return Component.m_237115_(value ? "options.on" : "options.off");
    }

    private void apply() {
        try {
            int durationTicks = Integer.parseInt(duration.m_94155_().strip());
            int removeAfterDraws = Integer.parseInt(draws.m_94155_().strip());
            // Bounds are inclusive; a value that parses but falls outside them, such as "-5", is
            // rethrown as NumberFormatException so one catch covers both cases.
            if (durationTicks < 0 || durationTicks > 172_800_000 || removeAfterDraws < 0
                    || removeAfterDraws > 1_000_000) {
                throw new NumberFormatException();
            }
            // The draft is only updated once both values pass the checks; on failure nothing is
            // applied and the screen stays open.
            parent.applyLifecycle(new TalentDraft.LifecycleDraft(durationTicks, removeAfterDraws,
                    retainEffects, retainCategory, retainTriggers));
            returnParent();
        } catch (NumberFormatException exception) {
            // Blank or non-numeric text also lands here, since parseInt throws on it.
            status = Component.m_237115_("screen.talent_editor.lifecycle.invalid").getString();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int width = Math.min(520, f_96543_ - 32);
        int x = (f_96543_ - width) / 2;
        EditorTheme.panel(graphics, x - 7, 29, width + 14, 181);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.lifecycle.duration"),
                x, 45, -6639676, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.lifecycle.draws"),
                x, 88, -6639676, false);
        graphics.m_280554_(f_96547_, Component.m_237115_("screen.talent_editor.lifecycle.help"),
                x, 216, width, -6639676);
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, status, x, f_96544_ - 47, -1008741, false);
        }
    }

    private void returnParent() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(returnScreen);
        }
    }

    @Override
    public void m_7379_() {
        // Closing this screen returns without applying, the same as Cancel.
        returnParent();
    }
}

/*
 * Asks what to do with unsaved changes on leaving an editor screen: continue editing, discard, or
 * apply and return. The parent's inputs are captured at construction and written back whenever
 * this screen returns to that parent, so going back does not lose what was typed.
 */
package com.belmeza.talenteditor.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class EditorLeaveScreen extends EditorScreen {
    private final Screen parent;
    private final Runnable discard;
    private final Runnable apply;
    private final Map<String, List<String>> inputs;

    EditorLeaveScreen(Screen parent, Runnable discard, Runnable apply) {
        super(EditorDefinitionScreen.tr("unsaved"));
        this.parent = parent;
        this.discard = discard;
        this.apply = apply;
        // Only EditorScreen parents can be captured; any other parent gets an empty map and has
        // nothing to restore.
        this.inputs = parent instanceof EditorScreen editor ? editor.captureInputs() : Map.of();
    }

    @Override
    protected void m_7856_() {
        int w = Math.min(360, f_96543_ - 32);
        int x = (f_96543_ - w) / 2;
        int y = f_96544_ / 2;
        m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr("continue"), button -> m_7379_())
                .m_252987_(x, y, w, 20).m_253136_());
        m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr("discard"), EditorTheme.Tone.DANGER,
                button -> discard.run()).m_252987_(x, y + 25, w, 20).m_253136_());
        // The apply button exists only when a callback is given; its label reads save for
        // definition screens and apply for others.
        if (apply != null) m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr(
                parent instanceof EditorDefinitionScreen ? "save_return" : "apply_return"), EditorTheme.Tone.PRIMARY, button -> {
            // The parent and its inputs come back before apply runs, so apply works on the
            // restored parent.
            restoreParent();
            apply.run();
        }).m_252987_(x, y + 50, w, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        graphics.m_280554_(f_96547_, EditorDefinitionScreen.tr("unsaved_hint"), (f_96543_ - Math.min(360, f_96543_ - 32)) / 2,
                f_96544_ / 2 - 40, Math.min(360, f_96543_ - 32), 0xFF9AAFC4);
    }

    private void restoreParent() {
        f_96541_.m_91152_(parent);
        if (parent instanceof EditorScreen editor) editor.restoreInputs(inputs);
    }

    @Override
    public void m_7379_() {
        restoreParent();
    }
}

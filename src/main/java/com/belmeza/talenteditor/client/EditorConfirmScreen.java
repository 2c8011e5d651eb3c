/*
 * Shows a message in a centred panel with cancel and proceed buttons and reports the choice to a
 * consumer: true for proceed, and false for cancel or escape. The screen never changes the screen
 * itself; the consumer decides what follows. Setup wraps the message and sizes the panel, and
 * rendering draws the lines inside it.
 */
package com.belmeza.talenteditor.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class EditorConfirmScreen extends EditorScreen {
    private final Consumer<Boolean> answer;
    private final Component message;
    private List<FormattedCharSequence> lines = List.of();
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    EditorConfirmScreen(Consumer<Boolean> answer, Component title, Component message) {
        super(title);
        this.answer = answer;
        this.message = message;
    }

    @Override
    protected void m_7856_() {
        panelWidth = Math.min(440, this.f_96543_ - 32);
        lines = this.f_96547_.m_92923_(message, panelWidth - 32);
        // The height grows by 12 pixels per wrapped line, with a minimum of 102. For example, 4
        // lines give 113.
        panelHeight = Math.max(102, 65 + lines.size() * 12);
        panelX = (this.f_96543_ - panelWidth) / 2;
        // Kept at least 26 pixels from the top so the panel stays below the title.
        panelY = Math.max(26, (this.f_96544_ - panelHeight) / 2);
        // Leaves 16-pixel margins and a 6-pixel gap between the two buttons.
        int buttonWidth = (panelWidth - 38) / 2;
        m_142416_(EditorWidgets.button(
                        Component.m_237115_("gui.cancel"), button -> answer.accept(false))
                .m_252987_(panelX + 16, panelY + panelHeight - 32, buttonWidth, 20)
                .m_253136_());
        m_142416_(EditorWidgets.button(
                        Component.m_237115_("gui.proceed"), button -> answer.accept(true))
                .m_252987_(panelX + 22 + buttonWidth, panelY + panelHeight - 32, buttonWidth, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float tick) {
        m_280273_(g);
        EditorTheme.title(g, this.f_96547_, this.f_96539_, this.f_96543_);
        EditorTheme.modalPanel(g, panelX, panelY, panelWidth, panelHeight);

        int y = panelY + 18;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(this.f_96547_, line, panelX + 16, y, 0xFFE6EEF7, false);
            y += 12;
        }
        // Widgets are drawn after the panel so the buttons appear on top of it.
        super.m_88315_(g, mx, my, tick);
    }

    @Override
    public void m_7379_() {
        answer.accept(false);
    }
}

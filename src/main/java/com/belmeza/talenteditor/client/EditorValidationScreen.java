/*
 * Shows the issues from a validation result as wrapped, scrollable text and offers a button that
 * copies the unwrapped text. The text is joined once in the constructor. It is re-wrapped to the
 * current width in m_7856_, and the scroll offset is clamped each frame against the wrapped line
 * count.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.ValidationResultPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Scrollable, copyable view of validation issue details. */
final class EditorValidationScreen extends EditorScreen {
    private final Screen parent;
    private final String detail;
    private List<FormattedCharSequence> lines = List.of();
    private int scroll;

    EditorValidationScreen(Screen parent, ValidationResultPacket result) {
        super(EditorDefinitionScreen.tr("validation_details"));
        this.parent = parent;
        // Each issue becomes three lines (severity and code, source and path, message), and issues
        // are separated by a blank line; an empty issue list gives an empty string.
        this.detail = result.issues().stream()
                .map(issue -> issue.severity() + " · " + issue.code() + "\n"
                        + issue.source() + " · " + issue.path() + "\n" + issue.message())
                .reduce((left, right) -> left + "\n\n" + right)
                .orElse("");
    }

    @Override protected void m_7856_() {
        // Wrapping happens here rather than in the constructor so that a resize, which runs
        // m_7856_ again, re-wraps to the new width minus 40 pixels of margin.
        lines = f_96547_.m_92923_(Component.m_237113_(detail), f_96543_ - 40);
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"),
                button -> m_7379_()).m_252987_(16, f_96544_ - 28, 100, 20).m_253136_());
        m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr("copy_details"),
                button -> f_96541_.f_91068_.m_90911_(detail))
                .m_252987_(f_96543_ - 156, f_96544_ - 28, 140, 20).m_253136_());
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        // Lines are 12 pixels apart in the space left by 74 pixels of header and footer; for
        // example a height of 240 gives 166 / 12 = 13 visible lines.
        int rows = Math.max(1, (f_96544_ - 74) / 12);
        // The clamp runs every frame because the wheel handler only limits scrolling at zero; it
        // also pulls the view back when a resize shows more lines.
        scroll = Math.min(scroll, Math.max(0, lines.size() - rows));
        for (int row = 0; row < rows && scroll + row < lines.size(); row++) {
            graphics.m_280649_(f_96547_, lines.get(scroll + row), 20, 32 + row * 12,
                    EditorTheme.TEXT, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel notch moves three lines and only the sign of delta counts; the upper limit is
        // applied in the render method.
        scroll = Math.max(0, scroll - (int) Math.signum(delta) * 3);
        return true;
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}

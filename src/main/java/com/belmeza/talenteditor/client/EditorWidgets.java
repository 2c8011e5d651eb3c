/*
 * Builds buttons whose colour comes from a tone and which paint themselves through EditorTheme.
 * The one-argument factory reads the tone from the message's translation key. Every press first
 * checks the screen currently shown and is dropped while an EditorDefinitionScreen has a
 * submission pending or an EditorSettingsScreen is busy, so one guard covers all editor buttons.
 */
package com.belmeza.talenteditor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Shared themed button factory for the client editor surfaces. */
final class EditorWidgets {
    private EditorWidgets() {}

    static Button.Builder button(Component message, Button.OnPress action) {
        // Messages that are not translatable pass an empty key, which tone maps to NORMAL.
        return button(message, EditorTheme.tone(message.m_214077_() instanceof TranslatableContents translatable
                ? translatable.m_237508_() : ""), action);
    }

    static Button.Builder button(Component message, EditorTheme.Tone tone, Button.OnPress action) {
        return new Button.Builder(message, button -> {
            // The current screen is read when the button is pressed, not when it is built, so the
            // guard reflects the state at that moment.
            if (Minecraft.m_91087_().f_91080_ instanceof EditorDefinitionScreen editor
                    && editor.submissionPending()) {
                return;
            }
            if (Minecraft.m_91087_().f_91080_ instanceof EditorSettingsScreen settings
                    && settings.busy()) {
                return;
            }
            action.m_93750_(button);
        }) {
            @Override public Button m_253136_() {
                // Overriding the build step makes this builder produce ThemedButton instances
                // carrying the chosen tone instead of plain buttons.
                return super.build(builder -> new ThemedButton(builder, tone));
            }
        };
    }

    /** Paints a themed surface with legible disabled text. */
    private static final class ThemedButton extends Button {
        private final EditorTheme.Tone tone;

        ThemedButton(Builder builder, EditorTheme.Tone tone) {
            super(builder);
            this.tone = tone;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean highlighted = m_198029_();
            int base = switch (tone) {
                case PRIMARY -> highlighted ? 0xFF387D8B : 0xFF285C6D;
                case DANGER -> highlighted ? 0xFF80434B : 0xFF543440;
                case NORMAL -> highlighted ? EditorTheme.HOVER : EditorTheme.SURFACE;
            };
            // An inactive button uses one dark fill whatever its tone, so the tone colours appear
            // only on buttons that can be pressed.
            int fill = this.f_93623_ ? base : 0xFF142233;
            int border = this.f_93623_ && highlighted ? EditorTheme.ACCENT : EditorTheme.BORDER;
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                    alpha(fill));
            EditorTheme.outline(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, alpha(border));
            // When m_93696_() holds, a second outline inset by 2 is drawn inside the first.
            if (m_93696_()) {
                EditorTheme.outline(graphics, m_252754_() + 2, m_252907_() + 2,
                        f_93618_ - 4, f_93619_ - 4, alpha(EditorTheme.ACCENT));
            }
            int textColor = this.f_93623_ ? EditorTheme.TEXT : 0xFF708397;
            m_280372_(graphics, Minecraft.m_91087_().f_91062_, 5, alpha(textColor));
        }

        private int alpha(int color) {
            // Keeps the RGB bits and replaces the top byte with f_93625_ scaled to 0 to 255; the
            // shift binds before the or, so 1.0 gives 0xFF000000 and 0.5 gives round(127.5) = 128,
            // which is 0x80 in the top byte.
            return (color & 0x00FFFFFF) | Math.round(255.0F * this.f_93625_) << 24;
        }
    }
}

/*
 * Presents a menu of six settings-section buttons in two columns, plus a full-width back button.
 * Each section button runs an open method on the parent TalentEditScreen. The layout width is
 * capped at 520 and worked out the same way in m_7856_ and m_88315_, so the drawn panel lines up
 * with the buttons, and changing only one of them would misalign them. The back button and m_7379_
 * both hand control back to the parent.
 */
package com.belmeza.talenteditor.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TalentSettingsMenuScreen extends Screen {
    /**
     * Screen that receives section requests and is shown again on exit.
     */
    private final TalentEditScreen parent;

    TalentSettingsMenuScreen(TalentEditScreen parent) {
        super(Component.m_237115_("screen.talent_editor.settings_menu.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Keeps a 16-pixel margin on each side; e.g. f_96543_ of 400 gives width 368 and left 16.
        final int width = Math.min(520, this.f_96543_ - 32);
        final int left = (this.f_96543_ - width) / 2;
        final int gap = 6;
        // Integer division can drop a pixel; for width 369 the left column gets 181 and the right
        // 182.
        final int buttonWidth = (width - gap) / 2;

        // Two columns of section buttons; the right column takes the remaining width.
        this.addEntry(left, 45, buttonWidth, "text", this.parent::openTextSettings);
        this.addEntry(left + buttonWidth + gap, 45, width - buttonWidth - gap, "metadata", this.parent::openMetadataSettings);
        this.addEntry(left, 75, buttonWidth, "requirements", this.parent::openRequirementsSettings);
        this.addEntry(left + buttonWidth + gap, 75, width - buttonWidth - gap, "synthesis", this.parent::openSynthesisSettings);
        this.addEntry(left, 105, buttonWidth, "offer", this.parent::openOfferSettings);
        this.addEntry(left + buttonWidth + gap, 105, width - buttonWidth - gap, "presentation", this.parent::openPresentationSettings);
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> this.returnParent())
                .m_252987_(left, this.f_96544_ - 28, width, 20)
                .m_253136_());
    }

    /**
     * Builds a 20-high button labelled by the settings_menu key plus suffix that runs destination
     * when pressed.
     */
    private void addEntry(int x, int y, int width, String suffix, Runnable destination) {
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.settings_menu." + suffix),
                button -> destination.run()
        ).m_252987_(x, y, width, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        final int width = Math.min(520, this.f_96543_ - 32);
        final int left = (this.f_96543_ - width) / 2;
        // Height is clamped to f_96544_ - 70 for short windows; drawn before the super call so its
        // output lands above the panel.
        EditorTheme.panel(graphics, left - 7, 29, width + 14, Math.min(107, this.f_96544_ - 70));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 11, 0xFFE8EEF8);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.talent_editor.settings_menu.help"), this.f_96543_ / 2, 29, 0xFF93A4BC);
    }

    private void returnParent() {
        // When f_96541_ is null, no screen switch happens.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    @Override
    public void m_7379_() {
        this.returnParent();
    }
}

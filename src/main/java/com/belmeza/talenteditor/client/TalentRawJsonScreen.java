/*
 * Shows a one-line JSON text field pre-filled with a compacted copy of the initial JSON, plus
 * Cancel and Done buttons. Done passes the edited text to the owning TalentEditScreen through
 * applyAdvancedJson. On success it switches back to returnScreen. If that call throws, the message
 * is kept in status and drawn above the buttons, and the screen stays open. Cancel and closing
 * also return to returnScreen without applying anything.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TalentRawJsonScreen extends EditorScreen {
    private static final Gson COMPACT = new Gson();

    private final Screen returnScreen;
    private final TalentEditScreen owner;
    private final String initial;
    private EditBox json;
    private String status = "";

    TalentRawJsonScreen(Screen returnScreen, TalentEditScreen owner, String initial) {
        super(Component.m_237115_("screen.talent_editor.advanced_json.title"));
        this.returnScreen = returnScreen;
        this.owner = owner;
        // Gson with default settings writes no whitespace, so multi-line input becomes one line
        // for the single-line box; malformed input throws here, before the screen is built.
        this.initial = COMPACT.toJson(JsonParser.parseString(initial));
    }

    @Override
    protected void m_7856_() {
        // Width is capped at 760 and leaves 12 on each side when narrower, e.g. f_96543_ of 500
        // gives width 476 and x 12.
        int width = Math.min(760, this.f_96543_ - 24);
        int x = (this.f_96543_ - width) / 2;
        json = new EditBox(this.f_96547_, x, 54, width, 20,
                Component.m_237115_("screen.talent_editor.advanced_json.field"));
        json.m_94199_(1_000_000);
        json.m_94144_(initial);
        this.m_142416_(json);
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> returnParent())
                .m_252987_(x, this.f_96544_ - 28, 80, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> apply())
                .m_252987_(x + 86, this.f_96544_ - 28, width - 86, 20).m_253136_());
    }

    private void apply() {
        try {
            // returnParent runs only if applyAdvancedJson returns normally; an exception skips it
            // and keeps the edited text in place.
            owner.applyAdvancedJson(json.m_94155_());
            returnParent();
        } catch (RuntimeException error) {
            // Exceptions without a message fall back to the class's simple name, so status is
            // never left blank after a failure.
            status = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        this.m_280273_(graphics);
        // This must repeat the layout arithmetic from m_7856_, or the panel and help text drift
        // away from the field and buttons.
        int width = Math.min(760, this.f_96543_ - 24);
        int x = (this.f_96543_ - width) / 2;
        EditorTheme.panel(graphics, x - 7, 28, width + 14, 76);
        super.m_88315_(graphics, mouseX, mouseY, delta);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280554_(this.f_96547_,
                Component.m_237115_("screen.talent_editor.advanced_json.help"), x, 82, width,
                -6639676);
        if (!status.isBlank()) {
            // The status text is cut to the field width so a long error message stays on one line.
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, width), x,
                    this.f_96544_ - 47, 0xFFF09B9B, false);
        }
    }

    private void returnParent() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(returnScreen);
        }
    }

    /**
     * Closing behaves like Cancel, reopening returnScreen instead of leaving the editor.
     */
    @Override
    public void m_7379_() {
        returnParent();
    }
}

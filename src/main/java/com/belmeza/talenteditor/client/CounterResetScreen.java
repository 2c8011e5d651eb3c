/*
 * Edits a counter's reset rules (reset on login, reset on death, and an interval in ticks) for the
 * CounterEditScreen that opened it. The constructor copies the parent's ResetSettings into fields.
 * The two toggle buttons flip their flags and relabel themselves, and the text field mirrors its
 * text into intervalValue. Done checks the interval and only then writes new ResetSettings to the
 * parent and switches back; cancel and m_7379_ switch back without writing.
 */
package com.belmeza.talenteditor.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class CounterResetScreen extends EditorScreen {
    private final CounterEditScreen parent;
    private Button loginButton;
    private Button deathButton;
    private EditBox intervalField;
    private boolean onLogin;
    private boolean onDeath;
    private String intervalValue;
    private String status = "";

    public CounterResetScreen(CounterEditScreen parent) {
        super(Component.m_237115_("screen.talent_editor.counter.reset.title"));
        this.parent = parent;
        CounterDraft.ResetSettings settings = parent.resetSettings();
        this.onLogin = settings.onLogin();
        this.onDeath = settings.onDeath();
        // The interval is held as text so that an invalid entry survives widget rebuilds until
        // save rejects it.
        this.intervalValue = Integer.toString(settings.intervalTicks());
    }

    @Override
    protected void m_7856_() {
        int width = Math.min(540, this.f_96543_ - 32);
        int x = (this.f_96543_ - width) / 2;
        // Splits the row around a 6 pixel gap; at width 541, halfWidth is 267 and the right button
        // gets 268, so an odd leftover pixel goes to the right.
        int halfWidth = (width - 6) / 2;
        this.loginButton = this.m_142416_(EditorWidgets.button(loginLabel(), button -> {
            this.onLogin = !this.onLogin;
            // The lambda reads loginButton, which is assigned by the time any click can reach it.
            this.loginButton.m_93666_(loginLabel());
        }).m_252987_(x, 49, halfWidth, 20).m_253136_());
        this.deathButton = this.m_142416_(EditorWidgets.button(deathLabel(), button -> {
            this.onDeath = !this.onDeath;
            this.deathButton.m_93666_(deathLabel());
        }).m_252987_(x + halfWidth + 6, 49, width - halfWidth - 6, 20).m_253136_());

        this.intervalField = new EditBox(this.f_96547_, x, 92, width, 20, Component.m_237115_("screen.talent_editor.counter.reset.interval"));
        // Ten characters is enough for every non-negative int.
        this.intervalField.m_94199_(10);
        this.intervalField.m_94144_(this.intervalValue);
        this.intervalField.m_94151_(value -> { this.intervalValue = value; this.status = ""; });
        this.m_142416_(this.intervalField);

        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> this.returnParent()).m_252987_(x, this.f_96544_ - 28, 80, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> this.save()).m_252987_(x + 86, this.f_96544_ - 28, width - 86, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int width = Math.min(540, this.f_96543_ - 32);
        int x = (this.f_96543_ - width) / 2;
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.counter.reset.triggers"), x, 38, 0xFF9AAFC4, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.counter.reset.interval"), x, 81, 0xFF9AAFC4, false);
        graphics.m_280554_(this.f_96547_, Component.m_237115_("screen.talent_editor.counter.reset.help"), x, 123, width, 0x808080);
        if (!this.status.isBlank()) graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, width), x, this.f_96544_ - 45, 0xFFF09B9B, false);
    }

    private void save() {
        int interval;
        try {
            // Surrounding spaces are stripped; non-digits and values beyond int range throw here,
            // and negatives are sent to the same handler, so " 200 " gives 200, 0 is accepted and
            // "-5" shows the error.
            interval = Integer.parseInt(this.intervalField.m_94155_().strip());
            if (interval < 0) throw new NumberFormatException();
        } catch (NumberFormatException ignored) {
            this.status = Component.m_237115_("screen.talent_editor.counter.reset.invalid_interval").getString();
            return;
        }
        this.parent.updateResetSettings(new CounterDraft.ResetSettings(this.onLogin, this.onDeath, interval));
        this.returnParent();
    }

    private Component loginLabel() {
        return Component.m_237115_(this.onLogin ? "screen.talent_editor.counter.reset.login_yes" : "screen.talent_editor.counter.reset.login_no");
    }

    private Component deathLabel() {
        return Component.m_237115_(this.onDeath ? "screen.talent_editor.counter.reset.death_yes" : "screen.talent_editor.counter.reset.death_no");
    }

    private void returnParent() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    /**
     * Same path as cancel, so toggles and text changed here are dropped.
     */
    @Override
    public void m_7379_() {
        this.returnParent();
    }
}

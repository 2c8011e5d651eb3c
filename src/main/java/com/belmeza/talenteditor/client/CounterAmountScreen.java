/*
 * Edits a counter's amount settings: a mode, a scale, a rounding choice and a minimum increment.
 * The constructor reads the parent's values, falling back to fixed and round when the mode or
 * rounding is not a known choice. The two number fields write their text straight into String
 * fields as the user types. Rounding is picked from a popup that, while open, gets first claim on
 * clicks, scrolls and keys. Done parses and range-checks the text, passes a new AmountSettings to
 * the parent and switches back, while cancel and close switch back without saving.
 */
package com.belmeza.talenteditor.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class CounterAmountScreen extends EditorScreen {
    /**
     * List order sets the cycling order of the mode button.
     */
    private static final List<String> MODES = List.of("fixed", "event_amount");
    private static final List<String> ROUNDINGS = List.of("floor", "round", "ceil");
    private final CounterEditScreen parent;
    private String mode;
    private String scale;
    private String rounding;
    private String minimum;
    private Button modeButton;
    private Button roundingButton;
    private String status = "";
    private final EditorOptionPopup options = new EditorOptionPopup();

    public CounterAmountScreen(CounterEditScreen parent) {
        super(Component.m_237115_("screen.talent_editor.counter.amount.title"));
        this.parent = parent;
        CounterDraft.AmountSettings value = parent.amountSettings();
        this.mode = MODES.contains(value.mode()) ? value.mode() : "fixed";
        // Numbers are held as text, and each build fills the fields from these strings, so typed
        // values survive a rebuild.
        this.scale = Double.toString(value.scale());
        this.rounding = ROUNDINGS.contains(value.rounding()) ? value.rounding() : "round";
        this.minimum = Long.toString(value.minimumIncrement());
    }

    @Override
    protected void m_7856_() {
        int width = Math.min(620, this.f_96543_ - 32);
        int x = (this.f_96543_ - width) / 2;
        modeButton = m_142416_(EditorWidgets.button(modeLabel(), button -> cycleMode())
                .m_252987_(x, 52, width, 20).m_253136_());
        // Scale accepts up to 32 characters; the responder keeps scale in step with the field.
        addField(x, 91, width, scale, 32, value -> scale = value);
        roundingButton = m_142416_(EditorWidgets.button(roundingLabel(), button -> chooseRounding())
                .m_252987_(x, 130, width, 20).m_253136_());
        // Minimum increment accepts up to 18 characters.
        addField(x, 169, width, minimum, 18, value -> minimum = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> returnParent())
                .m_252987_(x, f_96544_ - 28, (width - 6) / 2, 20).m_253136_());
        // Done takes the width left after cancel and the 6-pixel gap.
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> apply())
                .m_252987_(x + (width - 6) / 2 + 6, f_96544_ - 28,
                        width - (width - 6) / 2 - 6, 20).m_253136_());
    }

    private void addField(int x, int y, int width, String value, int maximumLength,
                          Consumer<String> responder) {
        EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maximumLength);
        field.m_94144_(value);
        // Each edit stores the new text and clears any earlier error.
        field.m_94151_(next -> {
            responder.accept(next);
            status = "";
        });
        m_142416_(field);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int width = Math.min(620, f_96543_ - 32);
        int x = (f_96543_ - width) / 2;
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        label(graphics, "screen.talent_editor.counter.amount_scale", x, 80);
        label(graphics, "screen.talent_editor.counter.minimum_increment", x, 158);
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "screen.talent_editor.counter.amount_help"), x, 203, -6639676, false);
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, status, x, f_96544_ - 43, -1008741, false);
        }
        // The popup is drawn after everything else so it sits on top.
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // An open popup gets the click first, and a click it handles does not reach the widgets
        // behind it.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        if (options.mouseScrolled(scrollDelta, f_96544_)) return true;
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (options.keyPressed(key, f_96544_)) return true;
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        // While the popup is open, typed characters are swallowed so they do not reach the fields
        // behind it.
        return options.isOpen() || super.m_5534_(character, modifiers);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(f_96547_, Component.m_237115_(key), x, y, -6639676, false);
    }

    private void cycleMode() {
        // Wraps around, so event_amount goes back to fixed; indexOf always finds the mode because
        // the constructor only stores listed values.
        mode = MODES.get((MODES.indexOf(mode) + 1) % MODES.size());
        modeButton.m_93666_(modeLabel());
    }

    private void chooseRounding() {
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                ROUNDINGS.stream().map(value -> Component.m_237115_(
                        "screen.talent_editor.counter.rounding." + value)).toList(),
                Math.max(0, ROUNDINGS.indexOf(rounding)), index -> {
                    rounding = ROUNDINGS.get(index);
                    roundingButton.m_93666_(roundingLabel());
                }, f_96544_);
    }

    private Component modeLabel() {
        return Component.m_237110_("screen.talent_editor.counter.amount_mode",
                Component.m_237115_("screen.talent_editor.counter.amount_mode." + mode));
    }

    private Component roundingLabel() {
        return Component.m_237110_("screen.talent_editor.counter.rounding",
                Component.m_237115_("screen.talent_editor.counter.rounding." + rounding));
    }

    private void apply() {
        double parsedScale;
        long parsedMinimum;
        try {
            parsedScale = Double.parseDouble(scale.strip());
            parsedMinimum = Long.parseLong(minimum.strip());
        } catch (NumberFormatException exception) {
            invalid();
            return;
        }
        // Rejects NaN and infinite values, a scale outside 0 to 1,000,000,000 and a minimum
        // outside 0 to 1,000,000,000,000.
        if (!Double.isFinite(parsedScale) || parsedScale < 0.0D || parsedScale > 1_000_000_000.0D
                || parsedMinimum < 0L || parsedMinimum > 1_000_000_000_000L) {
            invalid();
            return;
        }
        // Mode and rounding are not checked again, since they can only be set from the fixed
        // lists.
        parent.updateAmountSettings(new CounterDraft.AmountSettings(
                mode, parsedScale, rounding, parsedMinimum));
        returnParent();
    }

    private void invalid() {
        status = Component.m_237115_("screen.talent_editor.counter.invalid_amount").getString();
    }

    private void returnParent() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        returnParent();
    }
}

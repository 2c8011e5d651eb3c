/*
 * Edits one dynamic attribute entry of the owner's talent draft. The constructor copies the entry
 * at rawIndex into plain fields, and m_7856_ builds edit boxes and buttons from those fields. The
 * option popup and the picker screens change the source, operation, attribute and counter.
 * captureForm copies typed text back into the fields before a picker replaces this screen, so it
 * survives when the widgets are rebuilt on return. apply validates everything, writes a new
 * DynamicAttributeDraft at rawIndex and returns to parent; cancel returns without writing, and for
 * an entry created for this screen it calls removeEditableActiveEffect on that index.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentDynamicAttributeScreen extends EditorScreen {
    /**
     * The order matters: sourceIndex stores a position in this list, and only index 0, "counter",
     * enables the counter field and its picker.
     */
    private static final List<String> SOURCES = List.of("counter", "health_percent", "hunger_percent");
    /**
     * operationIndex is a position in this list, and apply writes the chosen string into the draft
     * unchanged.
     */
    private static final List<String> OPERATIONS = List.of("addition", "multiply_base", "multiply_total");

    private final TalentEditScreen owner;
    private final Screen parent;
    private final EditorBootstrap bootstrap;
    private final int rawIndex;
    /**
     * When true, cancel drops the entry at rawIndex unless apply has already succeeded.
     */
    private final boolean createdForThisScreen;
    private ResourceLocation attribute;
    private ResourceLocation counter;
    private int sourceIndex;
    private int operationIndex;
    private boolean showInDescription;
    /**
     * The form keeps its numbers and key as raw text so they survive widget rebuilds; the text is
     * parsed only in apply.
     */
    private String baseValue;
    private String scaleValue;
    private String minimumValue;
    private String maximumValue;
    private String keyValue;
    private EditBox attributeField;
    private EditBox counterField;
    private EditBox baseField;
    private EditBox scaleField;
    private EditBox minimumField;
    private EditBox maximumField;
    private EditBox keyField;
    private Button sourceButton;
    private Button operationButton;
    private Button showButton;
    private Button chooseCounterButton;
    private final EditorOptionPopup options = new EditorOptionPopup();
    private String status = "";
    /**
     * Set only after a successful write, so a later cancel keeps the entry instead of removing it.
     */
    private boolean applied;

    TalentDynamicAttributeScreen(TalentEditScreen owner, Screen parent, EditorBootstrap bootstrap, int rawIndex,
            boolean createdForThisScreen) {
        super(Component.m_237115_("screen.talent_editor.dynamic.title"));
        this.owner = owner;
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.rawIndex = rawIndex;
        this.createdForThisScreen = createdForThisScreen;
        TalentDraft.DynamicAttributeDraft value = owner.draft().dynamicAttribute(rawIndex);
        attribute = value.attribute();
        counter = value.counter().orElse(null);
        // An unknown source gives indexOf -1, which Math.max turns into 0, so the form falls back
        // to "counter"; the operation below falls back the same way to "addition".
        sourceIndex = Math.max(0, SOURCES.indexOf(value.source()));
        operationIndex = Math.max(0, OPERATIONS.indexOf(value.operation()));
        showInDescription = value.showInDescription();
        // Numbers are shown in compact form: for example 2.0 becomes "2" and 0.25 stays "0.25".
        baseValue = compact(value.base());
        scaleValue = compact(value.scale());
        minimumValue = compact(value.minimum());
        maximumValue = compact(value.maximum());
        keyValue = value.modifierKey();
    }

    @Override
    protected void m_7856_() {
        owner.draft().dynamicAttribute(rawIndex);
        // The form is at most 700 wide and otherwise leaves 16 on each side: with f_96543_ = 400,
        // formWidth is 368 and x is 16.
        int formWidth = Math.min(700, f_96543_ - 32);
        int x = (f_96543_ - formWidth) / 2;
        int gap = 6;
        // The width of each choose button is clamped to 62..92: 368 / 6 = 61 is raised to 62.
        int chooseWidth = Math.min(92, Math.max(62, formWidth / 6));
        attributeField = field(x, 43, formWidth - chooseWidth - gap, 256, attribute.toString());
        attributeField.m_94186_(false);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.dynamic.choose_attribute"),
                button -> chooseAttribute()).m_252987_(x + formWidth - chooseWidth, 43, chooseWidth, 20).m_253136_());

        int sourceWidth = Math.min(160, Math.max(100, formWidth / 4));
        sourceButton = m_142416_(EditorWidgets.button(sourceLabel(), button -> chooseSource())
                .m_252987_(x, 75, sourceWidth, 20).m_253136_());
        // The counter field fills the space between the source button and the choose button, and
        // is at least 30: 368 - 100 - 62 - 12 = 194.
        int counterWidth = Math.max(30, formWidth - sourceWidth - chooseWidth - gap * 2);
        counterField = field(x + sourceWidth + gap, 75, counterWidth, 256,
                counter == null ? "" : counter.toString());
        counterField.m_94186_(false);
        chooseCounterButton = m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.dynamic.choose_counter"),
                button -> chooseCounter())
                .m_252987_(x + sourceWidth + gap + counterWidth + gap, 75, chooseWidth, 20).m_253136_());

        // The left column takes half, and the right column takes the remainder, so odd widths
        // still fill formWidth: 368 gives 181 and 181.
        int half = (formWidth - gap) / 2;
        baseField = field(x, 107, half, 48, baseValue);
        scaleField = field(x + half + gap, 107, formWidth - half - gap, 48, scaleValue);
        minimumField = field(x, 139, half, 48, minimumValue);
        maximumField = field(x + half + gap, 139, formWidth - half - gap, 48, maximumValue);

        // Three columns of at least 88 each, with the show button taking whatever remains: (368 -
        // 12) / 3 = 118, so the show button is 368 - 248 = 120 wide.
        int optionWidth = Math.max(88, (formWidth - gap * 2) / 3);
        operationButton = m_142416_(EditorWidgets.button(operationLabel(), button -> chooseOperation())
                .m_252987_(x, 171, optionWidth, 20).m_253136_());
        keyField = field(x + optionWidth + gap, 171, optionWidth, 160, keyValue);
        showButton = m_142416_(EditorWidgets.button(showLabel(), button -> toggleShow())
                .m_252987_(x + (optionWidth + gap) * 2, 171,
                        formWidth - (optionWidth + gap) * 2, 20).m_253136_());

        int bottom = f_96544_ - 28;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> cancel())
                .m_252987_(x, bottom, half, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.dynamic.apply"),
                EditorTheme.Tone.PRIMARY, button -> apply())
                .m_252987_(x + half + gap, bottom, formWidth - half - gap, 20).m_253136_());
        // This must run after counterField and chooseCounterButton exist, because it switches them
        // on or off from sourceIndex.
        syncSourceWidgets();
    }

    private EditBox field(int x, int y, int width, int maxLength, String value) {
        EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maxLength);
        field.m_94144_(value);
        m_142416_(field);
        return field;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int formWidth = Math.min(700, f_96543_ - 32);
        int x = (f_96543_ - formWidth) / 2;
        // The panel runs from y 27 to 36 above the bottom of f_96544_, and is at least 1 high on
        // very short screens.
        EditorTheme.panel(graphics, x - 7, 27, formWidth + 14, Math.max(1, f_96544_ - 63));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        label(graphics, x, 32, "attribute");
        label(graphics, x, 65, "source");
        label(graphics, x, 97, "formula");
        label(graphics, x, 129, "bounds");
        label(graphics, x, 161, "options");
        // The help line at y 199 is drawn only when f_96544_ is at least 255, so it cannot overlap
        // the bottom buttons.
        if (f_96544_ >= 255) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.dynamic.formula_help"),
                    x, 199, 0xFF9AAFC4, false);
        }
        // status is set only by a failed apply, and is cut to formWidth above the bottom buttons.
        if (!status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, formWidth),
                    x, f_96544_ - 43, 0xFFFF7777, false);
        }
        // The popup is drawn last so it covers the form.
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The open popup gets input first; events it consumes never reach the widgets beneath it.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, typed characters are swallowed so they do not land in an edit
        // box.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void label(GuiGraphics graphics, int x, int y, String suffix) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.dynamic." + suffix),
                x, y, 0xFF9AAFC4, false);
    }

    private void chooseAttribute() {
        if (f_96541_ == null) return;
        // The numbers and key must be saved before leaving, because the widgets are recreated from
        // these fields when this screen is shown again.
        captureForm();
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                ResourceReferencePickerScreen.Source.ATTRIBUTE, bootstrap, this::setAttribute));
    }

    private void setAttribute(ResourceLocation value) {
        attribute = value;
        attributeField.m_94144_(value.toString());
    }

    private void chooseCounter() {
        // The counter picker does nothing unless the source is "counter".
        if (f_96541_ == null || sourceIndex != 0) return;
        captureForm();
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                ResourceReferencePickerScreen.Source.COUNTER, bootstrap, this::setCounter));
    }

    private void setCounter(ResourceLocation value) {
        counter = value;
        counterField.m_94144_(value.toString());
    }

    private void chooseSource() {
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                SOURCES.stream().map(value -> Component.m_237115_("screen.talent_editor.dynamic.source." + value)).toList(),
                sourceIndex, index -> {
                    sourceIndex = index;
                    sourceButton.m_93666_(sourceLabel());
                    syncSourceWidgets();
                }, f_96544_);
    }

    private void syncSourceWidgets() {
        // The counter text is kept even when disabled; apply ignores it for other sources.
        boolean usesCounter = sourceIndex == 0;
        counterField.f_93623_ = usesCounter;
        chooseCounterButton.f_93623_ = usesCounter;
    }

    private void chooseOperation() {
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                OPERATIONS.stream().map(value -> Component.m_237115_("screen.talent_editor.operation." + value)).toList(),
                operationIndex, index -> {
                    operationIndex = index;
                    operationButton.m_93666_(operationLabel());
                }, f_96544_);
    }

    private void toggleShow() {
        showInDescription = !showInDescription;
        showButton.m_93666_(showLabel());
    }

    private void apply() {
        captureForm();
        // The attribute and counter are read from their fields, while the numbers and key come
        // from the text just captured.
        ResourceLocation parsedAttribute = ResourceLocation.m_135820_(attributeField.m_94155_().strip());
        String rawCounter = counterField.m_94155_().strip();
        // An empty counter becomes null, so the counter check below fails if the source is
        // "counter".
        ResourceLocation parsedCounter = rawCounter.isEmpty() ? null : ResourceLocation.m_135820_(rawCounter);
        double base;
        double scale;
        double minimum;
        double maximum;
        // Any unparseable or out-of-range number aborts with a status message and leaves the draft
        // untouched.
        try {
            base = bounded(baseValue);
            scale = bounded(scaleValue);
            minimum = bounded(minimumValue);
            maximum = bounded(maximumValue);
        } catch (NumberFormatException exception) {
            status = Component.m_237115_("screen.talent_editor.dynamic.invalid_number").getString();
            return;
        }
        String source = SOURCES.get(sourceIndex);
        String key = keyValue.strip();
        // The entry is rejected if the attribute fails to parse, a counter source has no counter,
        // minimum exceeds maximum, or the key is not 1-160 characters of lowercase letters,
        // digits, "_", "." or "-"; for example "Speed Bonus" fails.
        if (parsedAttribute == null || source.equals("counter") && parsedCounter == null
                || minimum > maximum || !key.matches("[a-z0-9_.-]{1,160}")) {
            status = Component.m_237115_("screen.talent_editor.dynamic.invalid_value").getString();
            return;
        }
        // A health_percent source may not drive minecraft:generic.max_health itself.
        if (source.equals("health_percent")
                && parsedAttribute.equals(new ResourceLocation("minecraft", "generic.max_health"))) {
            status = Component.m_237115_("screen.talent_editor.dynamic.self_reference").getString();
            return;
        }
        // The counter is stored only for the counter source, where the check above guarantees that
        // parsedCounter is not null.
        owner.draft().updateDynamicAttribute(rawIndex, new TalentDraft.DynamicAttributeDraft(parsedAttribute,
                source, source.equals("counter") ? Optional.of(parsedCounter) : Optional.empty(), base, scale,
                minimum, maximum, OPERATIONS.get(operationIndex), key, showInDescription));
        // Set before leaving, so a later cancel on this screen keeps the written entry.
        applied = true;
        owner.markComplexUpdated("screen.talent_editor.dynamic.updated");
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    // Parses a number and rejects non-finite values or ones outside +/-1e12.
    private static double bounded(String value) {
        double parsed = Double.parseDouble(value.strip());
        // NaN and infinities fail the finite test, and "1e13" fails the range test.
        if (!Double.isFinite(parsed) || parsed < -1.0e12 || parsed > 1.0e12) {
            throw new NumberFormatException();
        }
        return parsed;
    }

    private void captureForm() {
        // The null checks let captureForm run before m_7856_ has created the fields; the attribute
        // and counter are not captured here because the pickers set them directly.
        if (baseField != null) baseValue = baseField.m_94155_();
        if (scaleField != null) scaleValue = scaleField.m_94155_();
        if (minimumField != null) minimumValue = minimumField.m_94155_();
        if (maximumField != null) maximumValue = maximumField.m_94155_();
        if (keyField != null) keyValue = keyField.m_94155_();
    }

    private Component sourceLabel() {
        return Component.m_237115_("screen.talent_editor.dynamic.source." + SOURCES.get(sourceIndex));
    }

    private Component operationLabel() {
        return Component.m_237115_("screen.talent_editor.operation." + OPERATIONS.get(operationIndex));
    }

    private Component showLabel() {
        return Component.m_237110_("screen.talent_editor.dynamic.show",
                Component.m_237115_(showInDescription ? "options.on" : "options.off"));
    }

    private void cancel() {
        // Only a newly created entry that was never applied is removed; existing entries are left
        // as they were.
        if (createdForThisScreen && !applied) {
            owner.draft().removeEditableActiveEffect(rawIndex);
        }
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        // This override runs the same path as the cancel button, including the removal rule.
        cancel();
    }

    // Formats whole numbers without a fraction and trims trailing zeros otherwise.
    private static String compact(double value) {
        // Whole values print through long: 3.0 becomes "3".
        if (value == Math.rint(value)) return Long.toString((long) value);
        // Locale.ROOT keeps "." as the decimal point; 0.125 becomes "0.12500000", then "0.125"
        // after the trailing zeros and any bare "." are removed.
        return String.format(java.util.Locale.ROOT, "%.8f", value)
                .replaceFirst("0+$", "").replaceFirst("\\.$", "");
    }
}

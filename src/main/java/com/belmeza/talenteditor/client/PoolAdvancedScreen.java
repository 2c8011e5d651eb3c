/*
 * Edits a pool's advanced settings: the luck attribute and per-rarity luck factors, the pity
 * rarity and threshold, and the duplicate policy with its counter. The constructor copies the
 * parent's draft into plain string mirrors. The widget builder creates fields from those strings,
 * and each field's responder writes back to them, so values picked on another screen show up when
 * this one is rebuilt. Rendering shows either a live probability preview or the last validation
 * error, plus reference diagnostics. Save checks the fields in order, stops at the first failure,
 * and otherwise hands a new draft to the parent and returns to it.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Editor screen for a pool's luck, pity and duplicate settings. */
public final class PoolAdvancedScreen extends EditorScreen {
    /**
     * The order sets the option indices in the policy popup, and index 0 is the fallback
     * selection.
     */
    private static final List<String> POLICIES = List.of("exclude", "refund_token", "add_counter");
    private final PoolEditScreen parent;
    private final EditorBootstrap bootstrap;
    private String policy;
    private EditBox luckAttribute, sampleLuck, luckFactors, pityRarity, pityAfter, duplicateCounter, duplicateAmount;
    private Button policyButton;
    /**
     * String mirrors of the fields. They outlive the widgets so that typed or picked text survives
     * a rebuild.
     */
    private String luckAttributeValue, sampleLuckValue, luckFactorsValue, pityRarityValue, pityAfterValue,
            duplicateCounterValue, duplicateAmountValue;
    /**
     * An empty status means the probability preview is drawn; otherwise this error text replaces
     * it in red.
     */
    private String status = "";
    private final EditorOptionPopup options = new EditorOptionPopup();

    public PoolAdvancedScreen(PoolEditScreen parent, EditorBootstrap bootstrap) {
        super(Component.m_237115_("screen.talent_editor.pool.advanced.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        PoolDraft.Advanced advanced = parent.advanced();
        // An unknown stored policy falls back to "exclude" so that POLICIES.indexOf and the policy
        // label always find a known value.
        this.policy = POLICIES.contains(advanced.duplicatePolicy()) ? advanced.duplicatePolicy() : "exclude";
        this.luckAttributeValue = advanced.luckAttribute().map(ResourceLocation::toString).orElse("");
        // Sample luck only drives the preview and is never saved, so it always starts at zero.
        this.sampleLuckValue = "0";
        this.luckFactorsValue = formatMap(advanced.luckFactors());
        this.pityRarityValue = advanced.pityRarity().map(ResourceLocation::toString).orElse("");
        this.pityAfterValue = Integer.toString(advanced.pityAfter());
        this.duplicateCounterValue = advanced.duplicateCounter().map(ResourceLocation::toString).orElse("");
        this.duplicateAmountValue = Long.toString(advanced.duplicateCounterAmount());
    }

    @Override
    protected void m_7856_() {
        // Lays out a two-column form at most 700 wide. For a width of 400: formWidth = 368, x =
        // 16, half = 181, chooseWidth = max(58, 45) = 58, selectorWidth = 181 - 58 - 6 = 117.
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int gap = 6;
        int half = (formWidth - gap) / 2;
        int chooseWidth = Math.min(76, Math.max(58, half / 4));
        int selectorWidth = half - chooseWidth - gap;
        luckAttribute = field(x, 36, selectorWidth, luckAttributeValue, 256, value -> luckAttributeValue = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                button -> openPicker(ResourceReferencePickerScreen.Source.ATTRIBUTE, this::chooseLuckAttribute))
                .m_252987_(x + selectorWidth + gap, 36, chooseWidth, 20).m_253136_());
        sampleLuck = field(x + half + gap, 36, formWidth - half - gap, sampleLuckValue, 32,
                value -> sampleLuckValue = value);
        // The luck factor field spans the full row except for its picker button, because the
        // factor text is a comma-separated map rather than a single id.
        luckFactors = field(x, 69, formWidth - chooseWidth - gap, luckFactorsValue, 4096,
                value -> luckFactorsValue = value);
        luckFactors.m_257771_(Component.m_237115_("screen.talent_editor.pool.luck_factors_hint"));
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                button -> openPicker(ResourceReferencePickerScreen.Source.RARITY, this::chooseLuckFactor))
                .m_252987_(x + formWidth - chooseWidth, 69, chooseWidth, 20).m_253136_());
        pityRarity = field(x, 102, selectorWidth, pityRarityValue, 256, value -> pityRarityValue = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                button -> openPicker(ResourceReferencePickerScreen.Source.RARITY, this::choosePityRarity))
                .m_252987_(x + selectorWidth + gap, 102, chooseWidth, 20).m_253136_());
        pityAfter = field(x + half + gap, 102, formWidth - half - gap, pityAfterValue, 8,
                value -> pityAfterValue = value);
        policyButton = m_142416_(EditorWidgets.button(policyLabel(), button -> choosePolicy())
                        .m_252987_(x, 135, formWidth, 20).m_253136_());
        duplicateCounter = field(x, 168, selectorWidth, duplicateCounterValue, 256,
                value -> duplicateCounterValue = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                button -> openPicker(ResourceReferencePickerScreen.Source.COUNTER, this::chooseDuplicateCounter))
                .m_252987_(x + selectorWidth + gap, 168, chooseWidth, 20).m_253136_());
        duplicateAmount = field(x + half + gap, 168, formWidth - half - gap, duplicateAmountValue, 18,
                value -> duplicateAmountValue = value);
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> returnParent())
                .m_252987_(x, this.f_96544_ - 28, 80, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> save())
                .m_252987_(x + 86, this.f_96544_ - 28, formWidth - 86, 20).m_253136_());
    }

    /**
     * Each field's responder also clears the status, so editing any field removes a shown error
     * and brings the preview back.
     */
    private EditBox field(int x, int y, int width, String value, int maximumLength, Consumer<String> responder) {
        EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maximumLength);
        field.m_94144_(value);
        field.m_94151_(next -> {
            responder.accept(next);
            status = "";
        });
        m_142416_(field);
        return field;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Recomputes the same layout as the widget builder; the literal 6 must match its gap so
        // the labels line up with the fields.
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int half = (formWidth - 6) / 2;
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        label(graphics, "screen.talent_editor.pool.luck_attribute", x, 25);
        label(graphics, "screen.talent_editor.pool.sample_luck", x + half + 6, 25);
        label(graphics, "screen.talent_editor.pool.luck_factors", x, 58);
        label(graphics, "screen.talent_editor.pool.pity_rarity", x, 91);
        label(graphics, "screen.talent_editor.pool.pity_after", x + half + 6, 91);
        label(graphics, "screen.talent_editor.pool.duplicate_counter", x, 157);
        label(graphics, "screen.talent_editor.pool.duplicate_amount", x + half + 6, 157);
        String preview = status.isBlank() ? probabilityPreview() : status;
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(preview, formWidth), x, 191,
                status.isBlank() ? 0x9FC5E8 : 0xFF7777, false);
        ReferenceDiagnostics.Summary references = referenceSummary();
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(ReferenceDiagnostics.label(references).getString(),
                formWidth), x, 202, ReferenceDiagnostics.color(references), false);
        // Drawn last so the option popup sits above every widget.
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the popup takes a click, scroll or key, the event goes no further, so the fields
        // underneath do not react.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters are swallowed while the popup is open.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_(key), x, y, 0xFF9AAFC4, false);
    }

    private void choosePolicy() {
        this.options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                POLICIES.stream().map(value -> Component.m_237115_("screen.talent_editor.pool.duplicate_policy." + value)).toList(),
                Math.max(0, POLICIES.indexOf(policy)), index -> {
                    policy = POLICIES.get(index);
                    policyButton.m_93666_(policyLabel());
                    status = "";
                }, this.f_96544_);
    }

    private void openPicker(ResourceReferencePickerScreen.Source source, Consumer<ResourceLocation> selection) {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, source, bootstrap, selection));
        }
    }

    private void chooseLuckAttribute(ResourceLocation id) {
        // Picker callbacks only update the string mirrors; the fields show the new value when the
        // widgets are built again from them.
        luckAttributeValue = id.toString();
    }

    private void chooseLuckFactor(ResourceLocation id) {
        // Adds the rarity with factor 0 unless it is already listed. For example, "a:r=1" plus b:s
        // gives "a:r=1, b:s=0".
        luckFactorsValue = appendMapping(luckFactorsValue, id, "0");
    }

    private void choosePityRarity(ResourceLocation id) {
        pityRarityValue = id.toString();
    }

    private void chooseDuplicateCounter(ResourceLocation id) {
        duplicateCounterValue = id.toString();
    }

    /**
     * Combines the diagnostics of all four reference fields into one summary, drawn under the
     * preview.
     */
    private ReferenceDiagnostics.Summary referenceSummary() {
        return ReferenceDiagnostics.summarize(bootstrap, ResourceReferencePickerScreen.Source.ATTRIBUTE,
                        luckAttributeValue, false)
                .plus(ReferenceDiagnostics.summarize(bootstrap, ResourceReferencePickerScreen.Source.RARITY,
                        luckFactorsValue, true))
                .plus(ReferenceDiagnostics.summarize(bootstrap, ResourceReferencePickerScreen.Source.RARITY,
                        pityRarityValue, false))
                .plus(ReferenceDiagnostics.summarize(bootstrap, ResourceReferencePickerScreen.Source.COUNTER,
                        duplicateCounterValue, false));
    }

    private Component policyLabel() {
        return Component.m_237110_("screen.talent_editor.pool.duplicate_policy",
                Component.m_237115_("screen.talent_editor.pool.duplicate_policy." + policy));
    }

    private void save() {
        // Each parse helper returns null for invalid text and an empty Optional for blank text, so
        // null means "reject" and empty means "not set".
        Optional<ResourceLocation> luckId = parseOptionalId(luckAttribute.m_94155_());
        if (luckId == null) {
            invalid("screen.talent_editor.pool.invalid_luck_attribute");
            return;
        }
        Map<ResourceLocation, Double> factors = parseMap(luckFactors.m_94155_(), -1000, 1000);
        if (factors == null) {
            invalid("screen.talent_editor.pool.invalid_luck_factors");
            return;
        }
        // Luck factors need an attribute to read luck from, so factors without an attribute are
        // rejected.
        if (luckId.isEmpty() && !factors.isEmpty()) {
            invalid("screen.talent_editor.pool.luck_attribute_required");
            return;
        }
        Optional<ResourceLocation> pityId = parseOptionalId(pityRarity.m_94155_());
        if (pityId == null) {
            invalid("screen.talent_editor.pool.invalid_pity_rarity");
            return;
        }
        Integer after = parseInt(pityAfter.m_94155_(), 0, 1_000_000);
        // A threshold of 0 turns pity off. Any positive threshold needs a pity rarity.
        if (after == null || after > 0 && pityId.isEmpty()) {
            invalid("screen.talent_editor.pool.invalid_pity_after");
            return;
        }
        Optional<ResourceLocation> counterId = parseOptionalId(duplicateCounter.m_94155_());
        if (counterId == null) {
            invalid("screen.talent_editor.pool.invalid_duplicate_counter");
            return;
        }
        // The amount must be between 1 and one trillion even when the policy does not use it. A
        // counter is required only for "add_counter".
        Long amount = parseLong(duplicateAmount.m_94155_(), 1, 1_000_000_000_000L);
        if (amount == null || policy.equals("add_counter") && counterId.isEmpty()) {
            invalid("screen.talent_editor.pool.invalid_duplicate_amount");
            return;
        }
        // A pity id is kept only when the threshold is positive, and a counter only for
        // "add_counter", so the saved draft holds no unused references.
        parent.updateAdvanced(new PoolDraft.Advanced(luckId, factors, after > 0 ? pityId : Optional.empty(), after,
                policy, policy.equals("add_counter") ? counterId : Optional.empty(), amount));
        returnParent();
    }

    private String probabilityPreview() {
        // Before the fields exist, luck defaults to 0 and the factors come from the parent draft.
        Double luck = parseDouble(sampleLuck == null ? "0" : sampleLuck.m_94155_(), -1024, 1024);
        Map<ResourceLocation, Double> factors = luckFactors == null ? parent.advanced().luckFactors() : parseMap(luckFactors.m_94155_(), -1000, 1000);
        if (luck == null || factors == null) {
            return Component.m_237115_("screen.talent_editor.pool.probability_invalid").getString();
        }
        LinkedHashMap<String, Double> weights = new LinkedHashMap<>();
        for (EditorBootstrap.RaritySummary rarity : bootstrap.rarities()) {
            // Disabled or non-offerable rarities are left out of the distribution entirely.
            if (!rarity.enabled() || !rarity.offerable()) {
                continue;
            }
            // The pool's own weight overrides the rarity's base weight.
            double base = parent.rarityWeights().getOrDefault(rarity.id(), rarity.baseWeight());
            // The multiplier is 1 + luck × factor, clamped to the range 0 to one million. With
            // base 10, luck 2 and factor 0.5, the weight is 10 × 2 = 20. With luck 4 and factor
            // -0.5, the multiplier clamps to 0 and the rarity is dropped.
            double multiplier = Math.max(0, Math.min(1_000_000,
                    1 + luck * factors.getOrDefault(rarity.id(), 0.0)));
            double weight = base * multiplier;
            if (Double.isFinite(weight) && weight > 0) {
                weights.put(rarity.name(), weight);
            }
        }
        // Each share is its weight over the sum. Weights 20 and 60 show as 25.00% and 75.00%, in
        // bootstrap order.
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        if (total <= 0) {
            return Component.m_237115_("screen.talent_editor.pool.probability_empty").getString();
        }
        String values = weights.entrySet().stream().map(entry -> entry.getKey() + " "
                        + String.format(Locale.ROOT, "%.2f%%", entry.getValue() / total * 100))
                .reduce((left, right) -> left + " · " + right).orElse("-");
        return Component.m_237110_("screen.talent_editor.pool.probability_preview", values).getString();
    }

    private static Optional<ResourceLocation> parseOptionalId(String value) {
        String raw = value.strip();
        if (raw.isBlank()) {
            return Optional.empty();
        }
        var id = ResourceLocation.m_135820_(raw);
        // Only ids with an explicit namespace are accepted. Text without a colon is rejected even
        // though it might parse.
        return id == null || !raw.contains(":") ? null : Optional.of(id);
    }

    /**
     * Parses "ns:id=number, ..." into an ordered map and returns null on any bad entry. An entry
     * is bad if it has no key or no value, a namespace-less id, an out-of-range number, or a
     * repeated id. For example, "a:b=1, a:b=2" fails as a duplicate. Blank input gives an empty
     * map.
     */
    private static Map<ResourceLocation, Double> parseMap(String value, double minimum, double maximum) {
        LinkedHashMap<ResourceLocation, Double> result = new LinkedHashMap<>();
        if (value.isBlank()) {
            return result;
        }
        // Trailing empty pieces are dropped by split, so "a:b=1," is accepted. An empty piece in
        // the middle, as in "a:b=1,,c:d=2", has no '=' and fails.
        for (String part : value.split(",")) {
            String entry = part.strip();
            int separator = entry.indexOf('=');
            if (separator <= 0 || separator == entry.length() - 1) {
                return null;
            }
            String rawId = entry.substring(0, separator).strip();
            var id = ResourceLocation.m_135820_(rawId);
            Double number = parseDouble(entry.substring(separator + 1), minimum, maximum);
            if (id == null || !rawId.contains(":") || number == null
                    || result.put(id, number) != null) {
                return null;
            }
        }
        return result;
    }

    /**
     * Returns null for non-numeric text, including values that overflow int, and for values
     * outside the inclusive range.
     */
    private static Integer parseInt(String value, int minimum, int maximum) {
        try {
            int parsed = Integer.parseInt(value.strip());
            return parsed < minimum || parsed > maximum ? null : parsed;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Long parseLong(String value, long minimum, long maximum) {
        try {
            long parsed = Long.parseLong(value.strip());
            return parsed < minimum || parsed > maximum ? null : parsed;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Double parseDouble(String value, double minimum, double maximum) {
        try {
            double parsed = Double.parseDouble(value.strip());
            // NaN and infinities are rejected before the range check, because NaN would fail
            // neither comparison.
            return !Double.isFinite(parsed) || parsed < minimum || parsed > maximum ? null : parsed;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void invalid(String key) {
        status = Component.m_237115_(key).getString();
    }

    /**
     * Cancel, close and save all go back through here. Only save updates the parent first; the
     * other two discard the edits.
     */
    private void returnParent() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_7379_() {
        returnParent();
    }

    /**
     * Writes the factors in the same "id=value, ..." form that parseMap reads, so reopening the
     * screen round-trips them.
     */
    private static String formatMap(Map<ResourceLocation, Double> values) {
        return values.entrySet().stream().map(entry -> entry.getKey() + "=" + compact(entry.getValue()))
                .reduce((left, right) -> left + ", " + right).orElse("");
    }

    /**
     * Returns the text unchanged if any entry's key, or any bare entry, already equals the id.
     * Blank text becomes just "id=default".
     */
    static String appendMapping(String value, ResourceLocation id, String defaultValue) {
        for (String raw : value.split(",")) {
            String entry = raw.strip();
            int equals = entry.indexOf('=');
            String key = equals < 0 ? entry : entry.substring(0, equals).strip();
            if (key.equals(id.toString())) {
                return value;
            }
        }
        String addition = id + "=" + defaultValue;
        return value.isBlank() ? addition : value.strip() + ", " + addition;
    }

    private static String compact(double value) {
        // Whole numbers print without a decimal point, so 2.0 becomes "2". Others use eight
        // decimals with trailing zeros and a dangling point trimmed, so 0.125 becomes "0.125".
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.8f", value)
                .replaceFirst("0+$", "").replaceFirst("\\.$", "");
    }
}

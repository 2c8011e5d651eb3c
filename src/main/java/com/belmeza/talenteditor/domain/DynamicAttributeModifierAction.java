/*
 * Describes an attribute modifier whose amount follows a live source value through base + raw *
 * scale, clamped to [minimum, maximum]. The compact constructor ties the optional counter id to
 * the COUNTER source. It also requires finite, ordered bounds and a non-blank modifier key.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record DynamicAttributeModifierAction(ResourceLocation attribute, DynamicAttributeSource source,
                                             Optional<ResourceLocation> counter, double base, double scale,
                                             double minimum, double maximum, AttributeOperation operation,
                                             String modifierKey, boolean showInDescription) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "dynamic_attribute_modifier");
    public DynamicAttributeModifierAction {
        attribute = Objects.requireNonNull(attribute, "attribute");
        source = Objects.requireNonNull(source, "source");
        // A null counter becomes empty before the source checks below, so those checks never see
        // null.
        counter = counter == null ? Optional.empty() : counter;
        operation = Objects.requireNonNull(operation, "operation");
        // A counter id must be present exactly when source is COUNTER, and this line and the next
        // enforce that in both directions.
        if (source == DynamicAttributeSource.COUNTER && counter.isEmpty()) throw new IllegalArgumentException("counter source requires a counter id");
        if (source != DynamicAttributeSource.COUNTER && counter.isPresent()) throw new IllegalArgumentException("counter id is only valid for the counter source");
        if (!Double.isFinite(base) || !Double.isFinite(scale) || !Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum > maximum) throw new IllegalArgumentException("dynamic formula bounds must be finite and ordered");
        if (modifierKey == null || modifierKey.isBlank()) throw new IllegalArgumentException("modifierKey must not be blank");
    }
    /**
     * Example: base 1, scale 0.5, bounds [0, 3] and raw 10 give 6, which is clamped to 3. Positive
     * infinity or NaN becomes maximum, and negative infinity becomes minimum.
     */
    public double amount(double rawValue) { double value = base + rawValue * scale; if (!Double.isFinite(value)) value = value < 0.0D ? minimum : maximum; return Math.max(minimum, Math.min(maximum, value)); }
    @Override public ResourceLocation type() { return TYPE; }
}

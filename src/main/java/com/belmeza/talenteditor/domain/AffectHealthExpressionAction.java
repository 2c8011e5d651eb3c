/*
 * Holds a health change whose amount comes from a NumericExpression. resolvedOperation turns an
 * already evaluated number into a direction, and boundedMagnitude turns it into a non-negative
 * amount capped at maximum; both rely on the same invertNegative rule.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record AffectHealthExpressionAction(
    HealthOperation operation,
    NumericExpression expression,
    double maximum,
    boolean invertNegative,
    EntitySelectorSpec selector
) implements CompiledAction {
    public static final ResourceLocation TYPE =
        new ResourceLocation("talent_editor", "affect_health_expression");

    public AffectHealthExpressionAction {
        operation = Objects.requireNonNull(operation, "operation");
        expression = Objects.requireNonNull(expression, "expression");
        selector = Objects.requireNonNull(selector, "selector");
        // maximum must be finite and within 0..1e9, because it is the cap that boundedMagnitude
        // clamps against.
        if (!Double.isFinite(maximum) || maximum < 0.0D || maximum > 1_000_000_000.0D) {
            throw new IllegalArgumentException("maximum must be 0..1e9");
        }
    }

    /**
     * The operation flips only when the value is negative and invertNegative is set: DAMAGE
     * becomes HEAL and any other operation becomes DAMAGE. Zero, positive and NaN values keep the
     * configured operation.
     */
    public HealthOperation resolvedOperation(double evaluated) {
        if (!(evaluated < 0.0D) || !invertNegative) {
            return operation;
        }
        return operation == HealthOperation.DAMAGE
            ? HealthOperation.HEAL
            : HealthOperation.DAMAGE;
    }

    public double boundedMagnitude(double evaluated) {
        // Example with maximum 5: evaluated -7 with invertNegative gives magnitude 7, clamped to
        // 5. Without invertNegative, -7 clamps to 0. NaN or an infinity yields 0.
        double magnitude = evaluated < 0.0D && invertNegative ? -evaluated : evaluated;
        return Double.isFinite(magnitude)
            ? Math.max(0.0D, Math.min(maximum, magnitude))
            : 0.0D;
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
}

/*
 * Compiled action for an attribute modifier that lasts a fixed number of ticks. It holds a numeric
 * expression, an operation, a key for the modifier and an entity selector. The constructor checks
 * nulls, the key format and the duration before assigning fields.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record TimedAttributeModifierAction(
        ResourceLocation attribute,
        NumericExpression expression,
        AttributeOperation operation,
        String modifierKey,
        int durationTicks,
        EntitySelectorSpec selector) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor",
            "timed_attribute_modifier");

    /**
     * Written out in full rather than compact, so the explicit assignments below are required;
     * removing one leaves that field unset and fails compilation.
     */
    public TimedAttributeModifierAction(
            ResourceLocation attribute,
            NumericExpression expression,
            AttributeOperation operation,
            String modifierKey,
            int durationTicks,
            EntitySelectorSpec selector
    ) {
        attribute = Objects.requireNonNull(attribute, "attribute");
        expression = Objects.requireNonNull(expression, "expression");
        operation = Objects.requireNonNull(operation, "operation");
        modifierKey = Objects.requireNonNull(modifierKey, "modifierKey");
        selector = Objects.requireNonNull(selector, "selector");
        // The key must be 1 to 160 characters of lowercase letters, digits, underscore, dot or
        // hyphen: speed_boost.1 passes, while Speed or an empty string throws.
        if (!modifierKey.matches("[a-z0-9_.-]{1,160}")) {
            throw new IllegalArgumentException("Invalid modifier key");
        }
        // Unlike the lifecycle limits, 0 is rejected here; the duration must be 1 to 1_728_000
        // inclusive.
        if (durationTicks < 1
                || durationTicks > 1_728_000) {
            throw new IllegalArgumentException("durationTicks must be 1..1728000");
        }
        this.attribute = attribute;
        this.expression = expression;
        this.operation = operation;
        this.modifierKey = modifierKey;
        this.durationTicks = durationTicks;
        this.selector = selector;
    }

    @Override public ResourceLocation type() { return TYPE; }
}

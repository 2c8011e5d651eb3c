/*
 * Stateless rule logic shared by the counter service. matches checks an EventContext against a
 * rule's required talents and its entity, item and damage selectors. nextValue uses
 * incrementForEvent to turn an event amount into a step and clamps the result to the rule's
 * maximum. EventContext normalises its inputs so the checks never see null Optionals.
 */
package com.belmeza.talenteditor.counter;

import com.belmeza.talenteditor.domain.CounterAmountMode;
import com.belmeza.talenteditor.domain.CounterRuleDefinition;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class CounterRuleEngine {

    private CounterRuleEngine() {}

    /**
     * All required talents must be owned. The entity and item selectors each pass when
     * unconfigured, and damage tags need at least one overlap when configured.
     */
    public static boolean matches(CounterRuleDefinition rule, EventContext context) {
        if (!context.ownedTalents().containsAll(rule.requiredTalents())) {
            return false;
        }
        if (!matchesSelector(rule.entityTypes(), rule.entityTags(), context.entityType(), context.entityTags())) {
            return false;
        }
        if (!matchesSelector(rule.items(), rule.itemTags(), context.item(), context.itemTags())) {
            return false;
        }
        return rule.damageTags().isEmpty() || intersects(rule.damageTags(), context.damageTags());
    }

    /**
     * With an amount of 0, this overload only advances FIXED-mode rules.
     */
    public static long nextValue(CounterRuleDefinition rule, long current) {
        return nextValue(rule, current, 0.0D);
    }

    /**
     * A current value at or above maximum returns maximum, which also pulls down a value above it.
     * Example: maximum 100, current 95, increment 10: since 10 >= 5, the result is 100.
     */
    public static long nextValue(
            CounterRuleDefinition rule, long current, double eventAmount) {
        if (current >= rule.maximum()) {
            return rule.maximum();
        }
        long increment = incrementForEvent(rule, eventAmount);
        if (increment <= 0L) {
            return current;
        }
        // Compared as a difference so the sum cannot overflow.
        if (increment >= rule.maximum() - current) {
            return rule.maximum();
        }
        return current + increment;
    }

    /**
     * FIXED mode ignores the amount. Other modes scale, round, clamp to [0, maximum] and then
     * raise the result to minimumIncrement. Example: amount 1.3, scale 1: FLOOR gives 1, CEIL
     * gives 2; with minimumIncrement 2 the result is 2.
     */
    public static long incrementForEvent(
            CounterRuleDefinition rule, double eventAmount) {
        if (rule.amountMode() == CounterAmountMode.FIXED) {
            return rule.increment();
        }
        if (!Double.isFinite(eventAmount) || eventAmount <= 0.0D) {
            return 0L;
        }
        double scaled = eventAmount * rule.amountScale();
        if (!Double.isFinite(scaled)) {
            // An overflowing product counts as a maximum-sized step.
            return rule.maximum();
        }
        double rounded = switch (rule.rounding()) {
            case FLOOR -> Math.floor(scaled);
            case ROUND -> Math.round(scaled);
            case CEIL -> Math.ceil(scaled);
        };
        // The result is clamped against maximum while still a double, before the cast. A negative
        // result from a negative scale becomes 0.
        long result = rounded >= rule.maximum()
                ? rule.maximum()
                : (long) Math.max(0.0D, rounded);
        return Math.max(rule.minimumIncrement(), result);
    }

    /**
     * An empty selector matches everything. Otherwise the event matches if its id is listed or any
     * of its tags is configured, so an event with no id can still match by tag.
     */
    private static boolean matchesSelector(
            List<ResourceLocation> ids,
            List<ResourceLocation> configuredTags,
            Optional<ResourceLocation> actualId,
            Set<ResourceLocation> actualTags
    ) {
        if (ids.isEmpty() && configuredTags.isEmpty()) {
            return true;
        }
        return actualId.filter(ids::contains).isPresent()
                || intersects(configuredTags, actualTags);
    }

    /**
     * True on the first shared element; an empty expected list gives false, which is why callers
     * handle an empty selector first.
     */
    private static boolean intersects(
            List<ResourceLocation> expected,
            Set<ResourceLocation> actual
    ) {
        for (ResourceLocation value : expected) {
            if (actual.contains(value)) {
                return true;
            }
        }
        return false;
    }

    public record EventContext(
            Set<ResourceLocation> ownedTalents,
            Optional<ResourceLocation> entityType,
            Set<ResourceLocation> entityTags,
            Optional<ResourceLocation> item,
            Set<ResourceLocation> itemTags,
            Set<ResourceLocation> damageTags
    ) {
        /**
         * Set.copyOf makes the sets immutable and throws NullPointerException for a null set or
         * element; null Optionals become empty.
         */
        public EventContext {
            ownedTalents = Set.copyOf(ownedTalents);
            entityType = entityType == null ? Optional.empty() : entityType;
            entityTags = Set.copyOf(entityTags);
            item = item == null ? Optional.empty() : item;
            itemTags = Set.copyOf(itemTags);
            damageTags = Set.copyOf(damageTags);
        }
    }
}

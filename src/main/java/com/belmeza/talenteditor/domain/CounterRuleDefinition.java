/*
 * Defines a counter rule: the event it counts, how the increment is computed, rounded and capped,
 * its cooldown and interval, the reset conditions, its categories and display, and filters on
 * talents, entities, items and damage tags. The canonical constructor copies every list into an
 * unmodifiable list and turns a null displayCategory into an empty Optional. The two shorter
 * constructors fill defaults in steps, ending at the canonical one. resetsOn and periodicResetDue
 * answer the reset checks from the stored flags and interval.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record CounterRuleDefinition(ResourceLocation id, int schema, boolean enabled, LocalizedText name,
                                     CounterEventType event, long increment, CounterAmountMode amountMode,
                                     double amountScale, CounterRounding rounding, long minimumIncrement,
                                     long maximum, int cooldownTicks, int intervalTicks,
                                     boolean resetOnLogin, boolean resetOnDeath,
                                     int resetIntervalTicks,
                                     List<ResourceLocation> categories, CounterVisibility visibility,
                                     Optional<ResourceLocation> displayCategory, List<String> requiredMods,
                                     boolean available, List<ResourceLocation> requiredTalents,
                                     List<ResourceLocation> entityTypes,
                                     List<ResourceLocation> entityTags,
                                     List<ResourceLocation> items,
                                     List<ResourceLocation> itemTags,
                                     List<ResourceLocation> damageTags) {
    public CounterRuleDefinition {
        // Each list must be non-null with no null entries, or List.copyOf throws.
        categories = List.copyOf(categories);
        displayCategory = displayCategory == null ? Optional.empty() : displayCategory;
        requiredMods = List.copyOf(requiredMods);
        requiredTalents = List.copyOf(requiredTalents);
        entityTypes = List.copyOf(entityTypes);
        entityTags = List.copyOf(entityTags);
        items = List.copyOf(items);
        itemTags = List.copyOf(itemTags);
        damageTags = List.copyOf(damageTags);
    }

    /**
     * Defaults: no login or death reset, no periodic reset, no categories, FULL visibility and no
     * display category.
     */
    public CounterRuleDefinition(ResourceLocation id, int schema, boolean enabled, LocalizedText name,
                                  CounterEventType event, long increment, CounterAmountMode amountMode,
                                  double amountScale, CounterRounding rounding, long minimumIncrement, long maximum,
                                  int cooldownTicks, int intervalTicks, List<String> requiredMods,
                                  boolean available, List<ResourceLocation> requiredTalents,
                                  List<ResourceLocation> entityTypes, List<ResourceLocation> entityTags,
                                  List<ResourceLocation> items, List<ResourceLocation> itemTags,
                                  List<ResourceLocation> damageTags) {
        this(id, schema, enabled, name, event, increment, amountMode, amountScale, rounding,
                minimumIncrement, maximum, cooldownTicks, intervalTicks, false, false, 0, List.of(),
                CounterVisibility.FULL, Optional.empty(), requiredMods, available, requiredTalents,
                entityTypes, entityTags, items, itemTags, damageTags);
    }

    /**
     * Also fixes the amount handling to FIXED mode with scale 1, ROUND rounding and a minimum
     * increment of 0, then passes through the constructor above for the remaining defaults.
     */
    public CounterRuleDefinition(ResourceLocation id, int schema, boolean enabled, LocalizedText name,
                                  CounterEventType event, long increment, long maximum, int cooldownTicks,
                                  int intervalTicks, List<String> requiredMods, boolean available,
                                  List<ResourceLocation> requiredTalents, List<ResourceLocation> entityTypes,
                                  List<ResourceLocation> entityTags, List<ResourceLocation> items,
                                  List<ResourceLocation> itemTags, List<ResourceLocation> damageTags) {
        this(id, schema, enabled, name, event, increment, CounterAmountMode.FIXED, 1D,
                CounterRounding.ROUND, 0L, maximum, cooldownTicks, intervalTicks, requiredMods,
                available, requiredTalents, entityTypes, entityTags, items, itemTags, damageTags);
    }

    public boolean resetsOn(CounterResetTrigger trigger) {
        return switch (trigger) {
            case LOGIN -> resetOnLogin;
            case DEATH -> resetOnDeath;
        };
    }

    /**
     * True on every positive multiple of the interval. With resetIntervalTicks 1200, 1200 and 2400
     * online ticks are due, while 0 and 1199 are not; an interval of 0 or less disables the reset.
     */
    public boolean periodicResetDue(long onlineTicks) {
        return resetIntervalTicks > 0 && onlineTicks > 0L
                && onlineTicks % resetIntervalTicks == 0L;
    }
}

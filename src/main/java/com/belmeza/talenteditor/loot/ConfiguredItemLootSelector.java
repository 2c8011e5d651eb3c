/*
 * Roll logic that, for each binding in order, checks the rule's dimension and entity filters,
 * tests its luck-adjusted chance, then picks a count between minCount and maxCount. Only bindings
 * that pass every step become Rolls.
 */
package com.belmeza.talenteditor.loot;

import com.belmeza.talenteditor.domain.ConfiguredItemLootEntityTarget;
import com.belmeza.talenteditor.domain.ConfiguredItemLootRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public final class ConfiguredItemLootSelector {
    private ConfiguredItemLootSelector() {
    }

    /**
     * Rolls against EMPTY, so any rule that filters on dimension or entities never matches.
     */
    public static List<Roll> roll(List<ConfiguredItemLootBinding> bindings, RandomSource random) {
        return roll(bindings, ConfiguredItemLootContext.EMPTY, random);
    }

    public static List<Roll> roll(
            List<ConfiguredItemLootBinding> bindings,
            ConfiguredItemLootContext context,
            RandomSource random
    ) {
        ArrayList<Roll> result = new ArrayList<>();
        for (ConfiguredItemLootBinding binding : bindings) {
            if (!matches(binding, context)) {
                continue;
            }
            double chance = binding.rule().effectiveChance(context.luck());
            // A chance at or below 0 never drops, and a chance at or above 1 always drops without
            // drawing. For example, 0.25 drops only when the draw is below 0.25.
            if (chance <= 0.0d || (chance < 1.0d && random.m_188500_() >= chance)) {
                continue;
            }
            int minimum = binding.rule().minCount();
            int maximum = binding.rule().maxCount();
            // Equal bounds skip the draw; otherwise, with min 2 and max 5, m_188503_(4) is added
            // to 2.
            int count = minimum == maximum ? minimum : minimum + random.m_188503_(maximum - minimum + 1);
            result.add(new Roll(binding.itemId(), count));
        }
        return List.copyOf(result);
    }

    public static boolean matches(ConfiguredItemLootBinding binding, ConfiguredItemLootContext context) {
        ConfiguredItemLootRule rule = binding.rule();
        if (!rule.dimensions().isEmpty()
                && context.dimension().filter(rule.dimensions()::contains).isEmpty()) {
            return false;
        }
        // With no entity types or tags, any entity or none passes; the entity target only matters
        // once such a filter is set.
        if (rule.entityTypes().isEmpty() && rule.entityTags().isEmpty()) {
            return true;
        }
        Optional<ConfiguredItemLootContext.EntityView> entity = rule.entityTarget()
                == ConfiguredItemLootEntityTarget.THIS_ENTITY
                ? context.thisEntity()
                : context.killerEntity();
        if (entity.isEmpty()) {
            return false;
        }
        ConfiguredItemLootContext.EntityView value = entity.orElseThrow();
        // Either an exact type match or any shared tag is enough.
        return rule.entityTypes().contains(value.type())
                || value.tags().stream().anyMatch(rule.entityTags()::contains);
    }

    public record Roll(ResourceLocation itemId, int count) {
    }
}

/*
 * Turns a list of trigger bindings into an ordered list of actions. ownedBindings keeps the
 * bindings that binding.ownedBy accepts for the owned talents and equipped items, then sorts them.
 * selectBindings keeps only those whose condition passes against the context. select flattens the
 * actions of the survivors. The remaining methods are independent numeric gates for chance,
 * cooldown and activation limits, called with values the caller supplies.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.CompiledAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Stateless helpers of the trigger engine: talent ownership, deterministic trigger ordering,
 * condition gating, chance, cooldowns and activation limits.
 */
public final class TalentTriggerEngine {
    private TalentTriggerEngine() {
    }

    /** Selects matched actions in stable priority order. */
    public static List<CompiledAction> select(List<TriggerBinding> bindings, Set<ResourceLocation> ownedTalents,
                                              ConditionEvaluator.Context context) {
        List<CompiledAction> result = new ArrayList<>();
        // Each binding's actions are appended as a block, so every action of a higher-ranked
        // binding comes before any action of a lower one; List.copyOf returns an unmodifiable
        // list.
        selectBindings(bindings, ownedTalents, context).forEach(binding -> result.addAll(binding.trigger().actions()));
        return List.copyOf(result);
    }

    /** Returns matched binding records, preserving the same stable ordering as {@link #select}. */
    public static List<TriggerBinding> selectBindings(List<TriggerBinding> bindings, Set<ResourceLocation> ownedTalents,
                                                      ConditionEvaluator.Context context) {
        // Ownership filtering and sorting happen first, so conditions are only tested for owned
        // bindings, and in ranked order.
        return ownedBindings(bindings, ownedTalents).stream()
                .filter(binding -> ConditionEvaluator.test(binding.trigger().condition(), context))
                .toList();
    }

    public static List<TriggerBinding> ownedBindings(List<TriggerBinding> bindings, Set<ResourceLocation> ownedTalents) {
        // Passes an empty equipped-item set, so only ownership that ownedBy grants from talents
        // alone can match.
        return ownedBindings(bindings, ownedTalents, Set.of());
    }

    public static List<TriggerBinding> ownedBindings(List<TriggerBinding> bindings, Set<ResourceLocation> ownedTalents,
                                                    Set<ResourceLocation> equippedItems) {
        // reversed() is applied before the thenComparing calls, so only priority is descending and
        // the string tie-breakers stay ascending; this makes the order independent of input order,
        // e.g. priorities 10 and 5 give 10 first, and equal priorities with talent ids "a:x" and
        // "a:y" give "a:x" first.
        return bindings.stream()
                .filter(binding -> binding.ownedBy(ownedTalents, equippedItems))
                .sorted(Comparator.comparingInt((TriggerBinding binding) -> binding.trigger().priority()).reversed()
                        .thenComparing(binding -> binding.talentId().toString())
                        .thenComparing(binding -> binding.sourceKind().name())
                        .thenComparing(binding -> binding.trigger().id()))
                .toList();
    }

    /** Chance is half-open: zero never passes and one always passes. */
    public static boolean chancePasses(double chance, double roll) {
        // NaN chance fails every check and returns false at the last line.
        if (chance <= 0.0) return false;
        if (chance >= 1.0) return true;
        // Rolls are expected in [0, 1): with chance 0.25, a roll of 0.1 passes, 0.25 fails, and
        // any negative roll fails.
        return roll >= 0.0 && roll < chance;
    }

    /** Converts base chance plus attribute contribution into a probability clamped to [0, 1]. */
    public static double effectiveChance(double baseChance, double attributeValue, double chancePerPoint) {
        // Example: base 0.1, attribute 20 and 0.01 per point give 0.3.
        double calculated = baseChance + attributeValue * chancePerPoint;
        // Positive infinity maps to 1 and negative infinity to 0; NaN also maps to 0, because NaN
        // > 0.0 is false.
        if (!Double.isFinite(calculated)) return calculated > 0.0 ? 1.0 : 0.0;
        return Math.max(0.0, Math.min(1.0, calculated));
    }

    public static boolean coolingDown(long lastActivationTick, long currentTick, int cooldownTicks) {
        // A non-positive cooldown disables cooling; a negative last tick counts as never
        // activated, and a current tick earlier than the last one is treated as ready.
        if (cooldownTicks <= 0 || lastActivationTick < 0 || currentTick < lastActivationTick) return false;
        // Example: last 100 with cooldown 20 is cooling at tick 119 (19 < 20) and ready at 120.
        return currentTick - lastActivationTick < cooldownTicks;
    }

    public static boolean activationLimitReached(int activationCount, int activationLimit) {
        // A limit of zero or less means unlimited; count 3 with limit 3 is reached.
        return activationLimit > 0 && activationCount >= activationLimit;
    }
}

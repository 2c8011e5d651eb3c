/*
 * Draw pool settings: choices, refreshes and ownership limits, per-rarity weights and luck
 * factors, pity rules and a duplicate policy with an optional counter. The helpers read the maps
 * with defaults so missing entries still yield a number.
 */
package com.belmeza.talenteditor.domain;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record TalentPoolDefinition(
        ResourceLocation id,
        int schema,
        boolean enabled,
        LocalizedText name,
        int choices,
        int refreshes,
        int maxOwned,
        int iconSize,
        Map<ResourceLocation, Double> rarityWeights,
        Optional<ResourceLocation> luckAttribute,
        Map<ResourceLocation, Double> luckFactors,
        Optional<ResourceLocation> pityRarity,
        int pityAfter,
        DuplicatePolicy duplicatePolicy,
        Optional<ResourceLocation> duplicateCounter,
        long duplicateCounterAmount) {
    public TalentPoolDefinition {
        id = Objects.requireNonNull(id, "id");
        name = Objects.requireNonNull(name, "name");
        // Map.copyOf gives an immutable map that rejects null keys and values and does not keep
        // insertion order, so the LinkedHashMap step has no effect on the final order.
        rarityWeights = Map.copyOf(new LinkedHashMap<>(rarityWeights));
        luckAttribute = luckAttribute == null ? Optional.empty() : luckAttribute;
        luckFactors = Map.copyOf(new LinkedHashMap<>(luckFactors));
        pityRarity = pityRarity == null ? Optional.empty() : pityRarity;
        duplicatePolicy = Objects.requireNonNull(duplicatePolicy, "duplicatePolicy");
        duplicateCounter =
                duplicateCounter == null ? Optional.empty() : duplicateCounter;
    }

    /**
     * A pool entry overrides the rarity's own base weight; a rarity absent from the map gets
     * baseWeight.
     */
    public double rarityWeight(RarityDefinition rarity) {
        return rarityWeights.getOrDefault(rarity.id(), rarity.baseWeight());
    }

    /**
     * True only for DuplicatePolicy.EXCLUDE; every other policy returns false.
     */
    public boolean excludeOwned() {
        return duplicatePolicy == DuplicatePolicy.EXCLUDE;
    }

    /**
     * A rarity with no configured factor gets 0.
     */
    public double luckFactor(ResourceLocation rarity) {
        return luckFactors.getOrDefault(rarity, 0D);
    }
}

/*
 * Describes a draw constraint: selectors that pick talents by id, category, rarity or tag, an
 * optional list of pools it applies to, and a guaranteed count of 1 to 5. The constructor copies
 * and checks every list first, so appliesTo, matches and overlapsPoolScope always read the stored
 * copies.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record DrawConstraintSpec(List<ResourceLocation> talents, List<ResourceLocation> categories,
                                 List<ResourceLocation> rarities, List<ResourceLocation> tags,
                                 List<ResourceLocation> pools, int guaranteed) {
    public DrawConstraintSpec(List<ResourceLocation> talents, List<ResourceLocation> categories, List<ResourceLocation> rarities,
                              List<ResourceLocation> tags, List<ResourceLocation> pools, int guaranteed) {
        // List.copyOf stores unmodifiable lists and throws NullPointerException on a null list or
        // element.
        talents = List.copyOf(talents); categories = List.copyOf(categories); rarities = List.copyOf(rarities);
        tags = List.copyOf(tags); pools = List.copyOf(pools);
        // pools does not count as a selector, so a spec that sets only pools is rejected.
        if (talents.isEmpty() && categories.isEmpty() && rarities.isEmpty() && tags.isEmpty()) throw new IllegalArgumentException("At least one draw selector is required");
        if (guaranteed < 1 || guaranteed > 5) throw new IllegalArgumentException("guaranteed must be in range 1..5");
        this.talents = talents; this.categories = categories; this.rarities = rarities; this.tags = tags; this.pools = pools; this.guaranteed = guaranteed;
    }
    public boolean appliesTo(ResourceLocation pool) { return pools.isEmpty() || pools.contains(pool); }
    /**
     * An empty selector matches everything, and every non-empty selector must match. For example,
     * categories [a] with rarities [r] needs a talent that has category a and rarity r.
     */
    public boolean matches(TalentDefinition talent) {
        return (talents.isEmpty() || talents.contains(talent.id()))
                && (categories.isEmpty() || talent.categories().stream().anyMatch(categories::contains))
                && (rarities.isEmpty() || rarities.contains(talent.rarity()))
                && (tags.isEmpty() || talent.tags().stream().anyMatch(tags::contains));
    }
    /**
     * An empty pool list covers every pool, so it overlaps anything. Otherwise the two lists must
     * share at least one pool.
     */
    public boolean overlapsPoolScope(DrawConstraintSpec other) { return pools.isEmpty() || other.pools.isEmpty() || pools.stream().anyMatch(other.pools::contains); }
}

/*
 * Holds raw JSON definitions of six kinds (rarities, talents, pools, counters, layouts, configured
 * items) keyed by id, each kind paired with a map of source strings, plus the issues found while
 * loading. Every construction path ends in the compact canonical constructor, which deep-copies
 * each JsonObject into an unmodifiable map and keeps a source only when its id has a definition
 * and the string is non-blank. The shorter constructors fill omitted kinds with empty maps. The
 * with methods and without copy the maps and return a new set. Lookups by DefinitionKind go
 * through two private switches in which category kinds resolve to empty maps.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.validation.ValidationIssue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Raw definition JSON by id, together with the source each definition came from. Sources are only
 * kept for ids that have a definition and a non-blank source.
 *
 * @param rarities rarity definitions by id
 * @param talents talent definitions by id
 * @param pools pool definitions by id
 * @param counters counter definitions by id
 * @param layouts tree layout definitions by id
 * @param configuredItems configured item definitions by id
 * @param raritySources rarity source identifiers by id
 * @param talentSources talent source identifiers by id
 * @param poolSources pool source identifiers by id
 * @param counterSources counter source identifiers by id
 * @param layoutSources layout source identifiers by id
 * @param configuredItemSources configured item source identifiers by id
 * @param loadingIssues issues reported while loading the definitions
 */
public record RawDefinitionSet(Map<ResourceLocation, JsonObject> rarities,
    Map<ResourceLocation, JsonObject> talents,
    Map<ResourceLocation, JsonObject> pools,
    Map<ResourceLocation, JsonObject> counters,
    Map<ResourceLocation, JsonObject> layouts,
    Map<ResourceLocation, JsonObject> configuredItems,
    Map<ResourceLocation, String> raritySources,
    Map<ResourceLocation, String> talentSources,
    Map<ResourceLocation, String> poolSources,
    Map<ResourceLocation, String> counterSources,
    Map<ResourceLocation, String> layoutSources,
    Map<ResourceLocation, String> configuredItemSources,
    List<ValidationIssue> loadingIssues) {

    public RawDefinitionSet {
        // Each JsonObject is deep-copied, so later edits to the caller's objects do not show up
        // here; a null map, null id or null definition fails with a NullPointerException during
        // the copy.
        rarities = immutableJsonCopy(rarities);
        talents = immutableJsonCopy(talents);
        pools = immutableJsonCopy(pools);
        counters = immutableJsonCopy(counters);
        layouts = immutableJsonCopy(layouts);
        configuredItems = immutableJsonCopy(configuredItems);
        // Sources are filtered against the definition maps already reassigned above, so a source
        // whose id has no definition of the same kind is dropped; for example, a talentSources
        // entry for an id missing from talents does not survive.
        raritySources = immutableSourceCopy(raritySources, rarities);
        talentSources = immutableSourceCopy(talentSources, talents);
        poolSources = immutableSourceCopy(poolSources, pools);
        counterSources = immutableSourceCopy(counterSources, counters);
        layoutSources = immutableSourceCopy(layoutSources, layouts);
        configuredItemSources = immutableSourceCopy(configuredItemSources, configuredItems);
        // List.copyOf makes the issue list unmodifiable and throws on a null list or a null
        // element.
        loadingIssues = List.copyOf(loadingIssues);
    }

    /**
     * Leaves configured items out, so both the definition map and the source map for that kind
     * start empty.
     */
    public RawDefinitionSet(Map<ResourceLocation, JsonObject> rarities,
        Map<ResourceLocation, JsonObject> talents,
        Map<ResourceLocation, JsonObject> pools,
        Map<ResourceLocation, JsonObject> counters,
        Map<ResourceLocation, JsonObject> layouts,
        Map<ResourceLocation, String> raritySources,
        Map<ResourceLocation, String> talentSources,
        Map<ResourceLocation, String> poolSources,
        Map<ResourceLocation, String> counterSources,
        Map<ResourceLocation, String> layoutSources,
        List<ValidationIssue> loadingIssues) {
        this(rarities, talents, pools, counters, layouts, Map.of(), raritySources, talentSources,
            poolSources, counterSources, layoutSources, Map.of(), loadingIssues);
    }

    /**
     * Omits layouts and configured items, passing empty maps for their definitions and their
     * sources.
     */
    public RawDefinitionSet(Map<ResourceLocation, JsonObject> rarities,
        Map<ResourceLocation, JsonObject> talents,
        Map<ResourceLocation, JsonObject> pools,
        Map<ResourceLocation, JsonObject> counters,
        Map<ResourceLocation, String> raritySources,
        Map<ResourceLocation, String> talentSources,
        Map<ResourceLocation, String> poolSources,
        Map<ResourceLocation, String> counterSources,
        List<ValidationIssue> loadingIssues) {
        this(rarities, talents, pools, counters, Map.of(), Map.of(), raritySources, talentSources,
            poolSources, counterSources, Map.of(), Map.of(), loadingIssues);
    }

    /**
     * Takes no source maps at all, so every id in a set built this way reports "unknown" from
     * source until a with method supplies one.
     */
    public RawDefinitionSet(Map<ResourceLocation, JsonObject> rarities,
        Map<ResourceLocation, JsonObject> talents,
        Map<ResourceLocation, JsonObject> pools,
        Map<ResourceLocation, JsonObject> counters,
        List<ValidationIssue> loadingIssues) {
        this(rarities, talents, pools, counters, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(),
            Map.of(), Map.of(), Map.of(), loadingIssues);
    }

    /**
     * Counters start empty; this constructor delegates through the five-argument constructor.
     */
    public RawDefinitionSet(Map<ResourceLocation, JsonObject> rarities,
        Map<ResourceLocation, JsonObject> talents, Map<ResourceLocation, JsonObject> pools,
        List<ValidationIssue> loadingIssues) {
        this(rarities, talents, pools, Map.of(), loadingIssues);
    }

    /**
     * Pools and counters start empty.
     */
    public RawDefinitionSet(Map<ResourceLocation, JsonObject> rarities,
        Map<ResourceLocation, JsonObject> talents, List<ValidationIssue> loadingIssues) {
        this(rarities, talents, Map.of(), Map.of(), loadingIssues);
    }

    /**
     * A set with no definitions, no sources and no loading issues, built through the five-argument
     * constructor.
     */
    public static RawDefinitionSet empty() {
        return new RawDefinitionSet(Map.of(), Map.of(), Map.of(), Map.of(), List.of());
    }

    /**
     * Adds or replaces one talent together with its source. A null or blank source is stored in
     * the working map but dropped by the constructor, and because put has already replaced any
     * earlier source, the id then answers "unknown". For example, withTalent(id, json, "a.json")
     * followed by withTalent(id, json2, " ") leaves json2 with no source.
     */
    public RawDefinitionSet withTalent(ResourceLocation id, JsonObject definition, String source) {
        final LinkedHashMap<ResourceLocation, JsonObject> nextDefinitions =
            new LinkedHashMap<>(this.talents);
        nextDefinitions.put(id, definition);
        final LinkedHashMap<ResourceLocation, String> nextSources =
            new LinkedHashMap<>(this.talentSources);
        nextSources.put(id, source);
        // Unchanged maps are passed through as they are, but the constructor deep-copies every
        // definition again, so each with call copies the whole set.
        return new RawDefinitionSet(this.rarities, nextDefinitions, this.pools, this.counters,
            this.layouts, this.configuredItems, this.raritySources, nextSources, this.poolSources,
            this.counterSources, this.layoutSources, this.configuredItemSources, this.loadingIssues);
    }

    /**
     * Same pattern as withTalent, applied to the rarity definition and source maps.
     */
    public RawDefinitionSet withRarity(ResourceLocation id, JsonObject definition, String source) {
        final LinkedHashMap<ResourceLocation, JsonObject> nextDefinitions =
            new LinkedHashMap<>(this.rarities);
        nextDefinitions.put(id, definition);
        final LinkedHashMap<ResourceLocation, String> nextSources =
            new LinkedHashMap<>(this.raritySources);
        nextSources.put(id, source);
        return new RawDefinitionSet(nextDefinitions, this.talents, this.pools, this.counters,
            this.layouts, this.configuredItems, nextSources, this.talentSources, this.poolSources,
            this.counterSources, this.layoutSources, this.configuredItemSources, this.loadingIssues);
    }

    /**
     * Same pattern as withTalent, applied to the pool maps.
     */
    public RawDefinitionSet withPool(ResourceLocation id, JsonObject definition, String source) {
        final LinkedHashMap<ResourceLocation, JsonObject> nextDefinitions =
            new LinkedHashMap<>(this.pools);
        nextDefinitions.put(id, definition);
        final LinkedHashMap<ResourceLocation, String> nextSources =
            new LinkedHashMap<>(this.poolSources);
        nextSources.put(id, source);
        return new RawDefinitionSet(this.rarities, this.talents, nextDefinitions, this.counters,
            this.layouts, this.configuredItems, this.raritySources, this.talentSources, nextSources,
            this.counterSources, this.layoutSources, this.configuredItemSources, this.loadingIssues);
    }

    /**
     * Same pattern as withTalent, applied to the counter maps.
     */
    public RawDefinitionSet withCounter(ResourceLocation id, JsonObject definition, String source) {
        final LinkedHashMap<ResourceLocation, JsonObject> nextDefinitions =
            new LinkedHashMap<>(this.counters);
        nextDefinitions.put(id, definition);
        final LinkedHashMap<ResourceLocation, String> nextSources =
            new LinkedHashMap<>(this.counterSources);
        nextSources.put(id, source);
        return new RawDefinitionSet(this.rarities, this.talents, this.pools, nextDefinitions,
            this.layouts, this.configuredItems, this.raritySources, this.talentSources,
            this.poolSources, nextSources, this.layoutSources, this.configuredItemSources,
            this.loadingIssues);
    }

    /**
     * Same pattern as withTalent, applied to the layout maps.
     */
    public RawDefinitionSet withLayout(ResourceLocation id, JsonObject definition, String source) {
        final LinkedHashMap<ResourceLocation, JsonObject> nextDefinitions =
            new LinkedHashMap<>(this.layouts);
        nextDefinitions.put(id, definition);
        final LinkedHashMap<ResourceLocation, String> nextSources =
            new LinkedHashMap<>(this.layoutSources);
        nextSources.put(id, source);
        return new RawDefinitionSet(this.rarities, this.talents, this.pools, this.counters,
            nextDefinitions, this.configuredItems, this.raritySources, this.talentSources,
            this.poolSources, this.counterSources, nextSources, this.configuredItemSources,
            this.loadingIssues);
    }

    /**
     * Configured items are addressed as the ITEM kind in contains, source and without.
     */
    public RawDefinitionSet withConfiguredItem(ResourceLocation id, JsonObject definition,
        String source) {
        final LinkedHashMap<ResourceLocation, JsonObject> nextDefinitions =
            new LinkedHashMap<>(this.configuredItems);
        nextDefinitions.put(id, definition);
        final LinkedHashMap<ResourceLocation, String> nextSources =
            new LinkedHashMap<>(this.configuredItemSources);
        nextSources.put(id, source);
        return new RawDefinitionSet(this.rarities, this.talents, this.pools, this.counters,
            this.layouts, nextDefinitions, this.raritySources, this.talentSources, this.poolSources,
            this.counterSources, this.layoutSources, nextSources, this.loadingIssues);
    }

    /**
     * Category kinds resolve to an empty map, so for them this always answers false.
     */
    public boolean contains(DefinitionKind kind, ResourceLocation id) {
        return definitions(kind).containsKey(id);
    }

    /**
     * Returns "unknown" when no source is stored for the id. That covers absent ids, ids whose
     * source was null or blank, and the category kinds.
     */
    public String source(DefinitionKind kind, ResourceLocation id) {
        return sources(kind).getOrDefault(id, "unknown");
    }

    /**
     * Returns a copy with one definition and its source removed; removing an absent id yields a
     * set with the same contents. All twelve maps are copied even though only one pair changes,
     * because the canonical constructor takes every map.
     */
    public RawDefinitionSet without(DefinitionKind kind, ResourceLocation id) {
        final LinkedHashMap<ResourceLocation, JsonObject> nextRarities =
            new LinkedHashMap<>(this.rarities);
        final LinkedHashMap<ResourceLocation, JsonObject> nextTalents =
            new LinkedHashMap<>(this.talents);
        final LinkedHashMap<ResourceLocation, JsonObject> nextPools = new LinkedHashMap<>(this.pools);
        final LinkedHashMap<ResourceLocation, JsonObject> nextCounters =
            new LinkedHashMap<>(this.counters);
        final LinkedHashMap<ResourceLocation, JsonObject> nextLayouts =
            new LinkedHashMap<>(this.layouts);
        final LinkedHashMap<ResourceLocation, JsonObject> nextConfiguredItems =
            new LinkedHashMap<>(this.configuredItems);
        final LinkedHashMap<ResourceLocation, String> nextRaritySources =
            new LinkedHashMap<>(this.raritySources);
        final LinkedHashMap<ResourceLocation, String> nextTalentSources =
            new LinkedHashMap<>(this.talentSources);
        final LinkedHashMap<ResourceLocation, String> nextPoolSources =
            new LinkedHashMap<>(this.poolSources);
        final LinkedHashMap<ResourceLocation, String> nextCounterSources =
            new LinkedHashMap<>(this.counterSources);
        final LinkedHashMap<ResourceLocation, String> nextLayoutSources =
            new LinkedHashMap<>(this.layoutSources);
        final LinkedHashMap<ResourceLocation, String> nextConfiguredItemSources =
            new LinkedHashMap<>(this.configuredItemSources);
        switch (kind) {
            case RARITY -> {
                nextRarities.remove(id);
                nextRaritySources.remove(id);
            }
            case TALENT -> {
                nextTalents.remove(id);
                nextTalentSources.remove(id);
            }
            case POOL -> {
                nextPools.remove(id);
                nextPoolSources.remove(id);
            }
            case COUNTER -> {
                nextCounters.remove(id);
                nextCounterSources.remove(id);
            }
            case LAYOUT -> {
                nextLayouts.remove(id);
                nextLayoutSources.remove(id);
            }
            case ITEM -> {
                nextConfiguredItems.remove(id);
                nextConfiguredItemSources.remove(id);
            }
            // Category kinds have no maps in this record, so removing one is rejected with an
            // IllegalArgumentException.
            case TALENT_CATEGORY, COUNTER_CATEGORY ->
                throw new IllegalArgumentException("Category indexes are not file-backed definitions");
        }
        // Loading issues carry over unchanged.
        return new RawDefinitionSet(nextRarities, nextTalents, nextPools, nextCounters, nextLayouts,
            nextConfiguredItems, nextRaritySources, nextTalentSources, nextPoolSources,
            nextCounterSources, nextLayoutSources, nextConfiguredItemSources, this.loadingIssues);
    }

    /**
     * Backs contains. As a switch expression over the enum it must cover every DefinitionKind
     * constant, so adding a constant requires a new case here.
     */
    private Map<ResourceLocation, JsonObject> definitions(DefinitionKind kind) {
        return switch (kind) {
            case RARITY -> this.rarities;
            case TALENT -> this.talents;
            case POOL -> this.pools;
            case COUNTER -> this.counters;
            case LAYOUT -> this.layouts;
            case ITEM -> this.configuredItems;
            case TALENT_CATEGORY, COUNTER_CATEGORY -> Map.of();
        };
    }

    /**
     * Backs source; the category kinds resolve to an empty map, as in definitions.
     */
    private Map<ResourceLocation, String> sources(DefinitionKind kind) {
        return switch (kind) {
            case RARITY -> this.raritySources;
            case TALENT -> this.talentSources;
            case POOL -> this.poolSources;
            case COUNTER -> this.counterSources;
            case LAYOUT -> this.layoutSources;
            case ITEM -> this.configuredItemSources;
            case TALENT_CATEGORY, COUNTER_CATEGORY -> Map.of();
        };
    }

    /**
     * Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
     * LinkedHashMap's insertion order does not carry through to the record's maps.
     */
    private static Map<ResourceLocation, JsonObject> immutableJsonCopy(
        Map<ResourceLocation, JsonObject> source) {
        final LinkedHashMap<ResourceLocation, JsonObject> copy = new LinkedHashMap<>();
        source.forEach((id, json) -> copy.put(id, json.deepCopy()));
        return Map.copyOf(copy);
    }

    private static Map<ResourceLocation, String> immutableSourceCopy(
        Map<ResourceLocation, String> source, Map<ResourceLocation, JsonObject> definitions) {
        final LinkedHashMap<ResourceLocation, String> copy = new LinkedHashMap<>();
        source.forEach((id, value) -> {
            // An entry survives only when all three checks pass; a source of "" or "  " for a
            // known id is skipped, as is any source for an id that the definitions lack.
            if (definitions.containsKey(id) && value != null && !value.isBlank()) {
                copy.put(id, value);
            }
        });
        return Map.copyOf(copy);
    }
}

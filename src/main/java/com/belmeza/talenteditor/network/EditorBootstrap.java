/*
 * Describes the snapshot of server configuration that the client editor loads: a save revision and
 * content hash, summaries of rarities, talents, pools, counters, layouts and configured items,
 * definition references, tag and attribute lists, and numeric states. The shorter constructors
 * each fill the trailing or skipped components with empty lists or false and delegate down to the
 * canonical constructor. The canonical constructor stores unmodifiable copies of every list. Each
 * nested summary record cleans its own fields in its compact constructor, and all but
 * LayoutSummary also have shorter constructors that fill the defaults. Every summary except
 * TalentSummary runs its source text through the shared normalizeSource helper.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.catalog.AttributeDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Server-authoritative configuration data and save revision used by the client editor. */
public record EditorBootstrap(
        long revision,
        String contentHash,
        List<RaritySummary> rarities,
        List<TalentSummary> talents,
        List<PoolSummary> pools,
        List<CounterSummary> counters,
        List<LayoutSummary> layouts,
        List<com.belmeza.talenteditor.domain.DefinitionReference> references,
        boolean referencesTruncated,
        List<ResourceLocation> entityTypeTags,
        List<ResourceLocation> itemTags,
        List<ResourceLocation> damageTypeTags,
        List<AttributeDescriptor> attributes,
        List<ConfiguredItemSummary> configuredItems,
        List<ResourceLocation> numericStates
) {
    /**
     * Leaves numericStates empty. Otherwise every component passes straight through to the
     * canonical constructor.
     */
    public EditorBootstrap(
            long revision,
            String contentHash,
            List<RaritySummary> rarities,
            List<TalentSummary> talents,
            List<PoolSummary> pools,
            List<CounterSummary> counters,
            List<LayoutSummary> layouts,
            List<com.belmeza.talenteditor.domain.DefinitionReference> references,
            boolean referencesTruncated,
            List<ResourceLocation> entityTypeTags,
            List<ResourceLocation> itemTags,
            List<ResourceLocation> damageTypeTags,
            List<AttributeDescriptor> attributes,
            List<ConfiguredItemSummary> configuredItems
    ) {
        this(revision, contentHash, rarities, talents, pools, counters, layouts, references, referencesTruncated,
                entityTypeTags, itemTags, damageTypeTags, attributes, configuredItems, List.of());
    }

    /**
     * Leaves both configuredItems and numericStates empty by delegating to the fourteen-argument
     * constructor above.
     */
    public EditorBootstrap(
            long revision,
            String contentHash,
            List<RaritySummary> rarities,
            List<TalentSummary> talents,
            List<PoolSummary> pools,
            List<CounterSummary> counters,
            List<LayoutSummary> layouts,
            List<com.belmeza.talenteditor.domain.DefinitionReference> references,
            boolean referencesTruncated,
            List<ResourceLocation> entityTypeTags,
            List<ResourceLocation> itemTags,
            List<ResourceLocation> damageTypeTags,
            List<AttributeDescriptor> attributes
    ) {
        this(revision, contentHash, rarities, talents, pools, counters, layouts, references, referencesTruncated,
                entityTypeTags, itemTags, damageTypeTags, attributes, List.of(), List.of());
    }

    /**
     * Takes no layouts argument and passes List.of() in that slot, then goes through the
     * thirteen-argument constructor. Because of that, configuredItems and numericStates also end
     * up empty.
     */
    public EditorBootstrap(
            long revision,
            String contentHash,
            List<RaritySummary> rarities,
            List<TalentSummary> talents,
            List<PoolSummary> pools,
            List<CounterSummary> counters,
            List<com.belmeza.talenteditor.domain.DefinitionReference> references,
            boolean referencesTruncated,
            List<ResourceLocation> entityTypeTags,
            List<ResourceLocation> itemTags,
            List<ResourceLocation> damageTypeTags,
            List<AttributeDescriptor> attributes
    ) {
        this(revision, contentHash, rarities, talents, pools, counters, List.of(), references, referencesTruncated,
                entityTypeTags, itemTags, damageTypeTags, attributes);
    }

    /**
     * Leaves layouts and references empty and sets referencesTruncated to false. The tag and
     * attribute lists are still taken from the caller.
     */
    public EditorBootstrap(
            long revision,
            String contentHash,
            List<RaritySummary> rarities,
            List<TalentSummary> talents,
            List<PoolSummary> pools,
            List<CounterSummary> counters,
            List<ResourceLocation> entityTypeTags,
            List<ResourceLocation> itemTags,
            List<ResourceLocation> damageTypeTags,
            List<AttributeDescriptor> attributes
    ) {
        this(revision, contentHash, rarities, talents, pools, counters, List.of(), List.of(), false,
                entityTypeTags, itemTags, damageTypeTags, attributes);
    }

    /**
     * Keeps only the counters and attributes beyond rarities, talents and pools. Every tag list,
     * layout and reference ends up empty and referencesTruncated is false.
     */
    public EditorBootstrap(
            long revision,
            String contentHash,
            List<RaritySummary> rarities,
            List<TalentSummary> talents,
            List<PoolSummary> pools,
            List<CounterSummary> counters,
            List<AttributeDescriptor> attributes
    ) {
        this(revision, contentHash, rarities, talents, pools, counters, List.of(), List.of(), false,
                List.of(), List.of(), List.of(), attributes);
    }

    /**
     * Counters are empty here as well, so attributes is the only list besides rarities, talents
     * and pools that the caller supplies.
     */
    public EditorBootstrap(
            long revision,
            String contentHash,
            List<RaritySummary> rarities,
            List<TalentSummary> talents,
            List<PoolSummary> pools,
            List<AttributeDescriptor> attributes
    ) {
        this(revision, contentHash, rarities, talents, pools, List.of(), List.of(), List.of(), false,
                List.of(), List.of(), List.of(), attributes);
    }

    /**
     * List.copyOf gives unmodifiable lists, so the caller's later changes don't reach the record.
     * It throws NullPointerException for a null list or a null element, so callers must pass
     * List.of() rather than null. referencesTruncated, revision and contentHash are stored
     * unchanged.
     */
    public EditorBootstrap {
        rarities = List.copyOf(rarities);
        talents = List.copyOf(talents);
        pools = List.copyOf(pools);
        counters = List.copyOf(counters);
        layouts = List.copyOf(layouts);
        references = List.copyOf(references);
        entityTypeTags = List.copyOf(entityTypeTags);
        itemTags = List.copyOf(itemTags);
        damageTypeTags = List.copyOf(damageTypeTags);
        attributes = List.copyOf(attributes);
        configuredItems = List.copyOf(configuredItems);
        numericStates = List.copyOf(numericStates);
    }

    /**
     * Maps null, empty or whitespace-only text to "unknown". For example "  " becomes "unknown"
     * and "datapack" is kept as is. The nested records can call it because they are nested inside
     * this record.
     */
    private static String normalizeSource(String source) {
        return source == null || source.isBlank() ? "unknown" : source;
    }

    /** Compact layout metadata for the editor. */
    public record LayoutSummary(
            ResourceLocation id,
            boolean enabled,
            boolean active,
            int priority,
            Optional<ResourceLocation> background,
            int panelPercent,
            int columns,
            int rows,
            int slotWidth,
            int slotHeight,
            int iconSize,
            int freeSlotCount,
            int pageCount,
            boolean showGeneratedEffects,
            String source,
            int inboundReferences
    ) {
        /**
         * A null background becomes Optional.empty(). Negative free-slot, page and
         * inbound-reference counts are raised to 0, so -3 becomes 0 while 5 stays 5. The grid and
         * size fields are not clamped.
         */
        public LayoutSummary {
            background = background == null ? Optional.empty() : background;
            freeSlotCount = Math.max(0, freeSlotCount);
            pageCount = Math.max(0, pageCount);
            source = normalizeSource(source);
            inboundReferences = Math.max(0, inboundReferences);
        }
    }

    public record ConfiguredItemSummary(
            ResourceLocation id,
            String name,
            boolean enabled,
            boolean available,
            int customModelData,
            boolean glint,
            String source,
            int inboundReferences
    ) {
        /**
         * Only source and inboundReferences are cleaned, for example a null source becomes
         * "unknown" and -1 references becomes 0. The name and the numeric fields are kept as
         * given.
         */
        public ConfiguredItemSummary {
            source = normalizeSource(source);
            inboundReferences = Math.max(0, inboundReferences);
        }
    }

    public record RaritySummary(
            ResourceLocation id,
            String name,
            int color,
            int order,
            boolean enabled,
            boolean offerable,
            double baseWeight,
            String source,
            int inboundReferences
    ) {
        /**
         * Cleans source and clamps inboundReferences at 0. color, order and baseWeight are stored
         * without any range check.
         */
        public RaritySummary {
            source = normalizeSource(source);
            inboundReferences = Math.max(0, inboundReferences);
        }

        /**
         * Source becomes "unknown" and the reference count 0.
         */
        public RaritySummary(
                ResourceLocation id,
                String name,
                int color,
                int order,
                boolean enabled,
                boolean offerable,
                double baseWeight
        ) {
            this(id, name, color, order, enabled, offerable, baseWeight, "unknown", 0);
        }

        /**
         * Source still passes through normalizeSource in the compact constructor, so a blank value
         * here becomes "unknown".
         */
        public RaritySummary(
                ResourceLocation id,
                String name,
                int color,
                int order,
                boolean enabled,
                boolean offerable,
                double baseWeight,
                String source
        ) {
            this(id, name, color, order, enabled, offerable, baseWeight, source, 0);
        }
    }

    public record TalentSummary(
            ResourceLocation id,
            String name,
            ResourceLocation rarity,
            boolean enabled,
            boolean available,
            List<ResourceLocation> categories,
            String source,
            int inboundReferences,
            /** Optional icon id for the talent. */
            Optional<ResourceLocation> icon,
            List<ResourceLocation> acquireTalents,
            boolean acquireRelationsEditable,
            String acquireMode,
            int acquireOtherConditions,
            boolean synthesisEnabled,
            List<ResourceLocation> synthesisTalents,
            int synthesisOtherCosts
    ) {
        /**
         * The two talent lists and categories are copied unmodifiable and reject null lists or
         * null elements. A null icon becomes Optional.empty() and a null or blank acquireMode
         * becomes "all". Negative counts are raised to 0, for example acquireOtherConditions of -2
         * becomes 0.
         */
        public TalentSummary {
            categories = List.copyOf(categories);
            source = normalizeSource(source);
            inboundReferences = Math.max(0, inboundReferences);
            icon = icon == null ? Optional.empty() : icon;
            acquireTalents = List.copyOf(acquireTalents);
            acquireMode = acquireMode == null || acquireMode.isBlank() ? "all" : acquireMode;
            acquireOtherConditions = Math.max(0, acquireOtherConditions);
            synthesisTalents = List.copyOf(synthesisTalents);
            synthesisOtherCosts = Math.max(0, synthesisOtherCosts);
        }

        /**
         * Reaches the eight-argument constructor with empty categories, source "unknown" and zero
         * references.
         */
        public TalentSummary(ResourceLocation id, String name, ResourceLocation rarity, boolean enabled, boolean available) {
            this(id, name, rarity, enabled, available, List.of(), "unknown", 0);
        }

        public TalentSummary(
                ResourceLocation id,
                String name,
                ResourceLocation rarity,
                boolean enabled,
                boolean available,
                List<ResourceLocation> categories
        ) {
            // Like the five-argument form but keeps the given categories.
            this(id, name, rarity, enabled, available, categories, "unknown", 0);
        }

        public TalentSummary(
                ResourceLocation id,
                String name,
                ResourceLocation rarity,
                boolean enabled,
                boolean available,
                List<ResourceLocation> categories,
                String source
        ) {
            // Delegates with zero inbound references, so only the acquisition and synthesis fields
            // take the defaults below.
            this(id, name, rarity, enabled, available, categories, source, 0);
        }

        public TalentSummary(
                ResourceLocation id,
                String name,
                ResourceLocation rarity,
                boolean enabled,
                boolean available,
                List<ResourceLocation> categories,
                String source,
                int inboundReferences
        ) {
            // Fills the remaining fields with no icon, no acquire talents, relations editable,
            // mode "all", no other conditions, synthesis disabled with no talents, and no other
            // costs.
            this(id, name, rarity, enabled, available, categories, source, inboundReferences, Optional.empty(),
                    List.of(), true, "all", 0, false, List.of(), 0);
        }
    }

    public record PoolSummary(
            ResourceLocation id,
            String name,
            boolean enabled,
            int choices,
            int refreshes,
            int maxOwned,
            boolean excludeOwned,
            java.util.Map<ResourceLocation, Double> rarityWeights,
            String source,
            int inboundReferences
    ) {
        public PoolSummary {
            // Copies through a LinkedHashMap first and then into an unmodifiable Map.copyOf
            // result. A null map, or a null key or weight, throws NullPointerException. choices,
            // refreshes and maxOwned are stored without clamping.
            rarityWeights = Map.copyOf(new LinkedHashMap<>(rarityWeights));
            source = normalizeSource(source);
            inboundReferences = Math.max(0, inboundReferences);
        }

        public PoolSummary(
                ResourceLocation id,
                String name,
                boolean enabled,
                int choices,
                int refreshes,
                int maxOwned,
                boolean excludeOwned,
                java.util.Map<ResourceLocation, Double> rarityWeights
        ) {
            this(id, name, enabled, choices, refreshes, maxOwned, excludeOwned, rarityWeights, "unknown", 0);
        }

        public PoolSummary(
                ResourceLocation id,
                String name,
                boolean enabled,
                int choices,
                int refreshes,
                int maxOwned,
                boolean excludeOwned,
                java.util.Map<ResourceLocation, Double> rarityWeights,
                String source
        ) {
            this(id, name, enabled, choices, refreshes, maxOwned, excludeOwned, rarityWeights, source, 0);
        }
    }

    public record CounterSummary(
            ResourceLocation id,
            String name,
            String event,
            boolean enabled,
            boolean available,
            List<ResourceLocation> categories,
            String visibility,
            String source,
            int inboundReferences
    ) {
        /**
         * categories is copied unmodifiable and source and references are cleaned as in the other
         * summaries. visibility and event are stored as given, including null.
         */
        public CounterSummary {
            categories = List.copyOf(categories);
            source = normalizeSource(source);
            inboundReferences = Math.max(0, inboundReferences);
        }

        /**
         * The default visibility here is "full", with no categories, source "unknown" and zero
         * references.
         */
        public CounterSummary(ResourceLocation id, String name, String event, boolean enabled, boolean available) {
            this(id, name, event, enabled, available, List.of(), "full", "unknown", 0);
        }

        public CounterSummary(
                ResourceLocation id,
                String name,
                String event,
                boolean enabled,
                boolean available,
                List<ResourceLocation> categories,
                String visibility
        ) {
            // Delegates with source "unknown" and zero references. The given visibility is kept
            // even if blank.
            this(id, name, event, enabled, available, categories, visibility, "unknown", 0);
        }

        public CounterSummary(
                ResourceLocation id,
                String name,
                String event,
                boolean enabled,
                boolean available,
                List<ResourceLocation> categories,
                String visibility,
                String source
        ) {
            // Keeps every given field and only fills inboundReferences with 0.
            this(id, name, event, enabled, available, categories, visibility, source, 0);
        }
    }
}

/*
 * Holds one immutable view of all loaded definitions, together with lookup tables derived from
 * them. candidate() builds every derived index in a single pass over talents, counters and
 * configured items whose enabled() and available() flags are both true. A second pass collects
 * counter and category references to decide which counters belong in the book. candidate() then
 * picks the book layout, asks DefinitionReferenceIndex for reverse references and returns a
 * snapshot at revision 0. withRevision later restamps that snapshot with a new revision number.
 * The compact constructor copies every incoming collection into insertion-ordered, unmodifiable
 * form, so the caller's maps can change afterwards without affecting the snapshot.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.AddEffectAction;
import com.belmeza.talenteditor.domain.AttributeModifierAction;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.CompiledCondition;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.CounterEventType;
import com.belmeza.talenteditor.domain.CounterRuleDefinition;
import com.belmeza.talenteditor.domain.CounterVisibility;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.DefinitionReference;
import com.belmeza.talenteditor.domain.DefinitionTarget;
import com.belmeza.talenteditor.domain.DynamicAttributeModifierAction;
import com.belmeza.talenteditor.domain.EffectImmunityAction;
import com.belmeza.talenteditor.domain.ModifyCounterAction;
import com.belmeza.talenteditor.domain.QueueDrawConstraintAction;
import com.belmeza.talenteditor.domain.RarityDefinition;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.domain.TalentPoolDefinition;
import com.belmeza.talenteditor.loot.ConfiguredItemLootBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record RuntimeSnapshot(
        long revision,
        String contentHash,
        Map<ResourceLocation, RarityDefinition> rarities,
        Map<ResourceLocation, TalentPoolDefinition> pools,
        Map<ResourceLocation, TalentDefinition> talents,
        Map<ResourceLocation, CounterRuleDefinition> counters,
        Map<ResourceLocation, TalentBookLayoutDefinition> layouts,
        Map<ResourceLocation, ConfiguredItemDefinition> configuredItems,
        TalentBookLayoutDefinition bookLayout,
        Map<ResourceLocation, List<ActiveAttributeBinding>> attributeBindings,
        Map<ResourceLocation, List<ActiveEffectImmunityBinding>> effectImmunityBindings,
        Map<ResourceLocation, List<ActiveStatusEffectBinding>> activeStatusEffectBindings,
        Map<ResourceLocation, List<TriggerBinding>> triggersByEvent,
        Map<CounterEventType, List<CounterRuleDefinition>> countersByEvent,
        Map<ResourceLocation, List<CounterRuleDefinition>> countersByCategory,
        Set<ResourceLocation> counterBookIds,
        Map<ResourceLocation, List<ConfiguredItemLootBinding>> configuredItemLootByTable,
        List<ConfiguredItemLootBinding> configuredItemLootPatterns,
        Map<DefinitionTarget, List<DefinitionReference>> reverseReferences) {
    /**
     * Each copy keeps the input's iteration order, so index lists follow definition order. Passing
     * a null collection throws NullPointerException from the copy itself. revision, contentHash
     * and bookLayout are stored as given.
     */
    public RuntimeSnapshot {
        rarities = Collections.unmodifiableMap(new LinkedHashMap<>(rarities));
        pools = Collections.unmodifiableMap(new LinkedHashMap<>(pools));
        talents = Collections.unmodifiableMap(new LinkedHashMap<>(talents));
        counters = Collections.unmodifiableMap(new LinkedHashMap<>(counters));
        layouts = Collections.unmodifiableMap(new LinkedHashMap<>(layouts));
        configuredItems = Collections.unmodifiableMap(new LinkedHashMap<>(configuredItems));
        // immutableListMap copies the outer map and each inner list, so neither the keys nor the
        // list contents can change later.
        attributeBindings = immutableListMap(attributeBindings);
        effectImmunityBindings = immutableListMap(effectImmunityBindings);
        activeStatusEffectBindings = immutableListMap(activeStatusEffectBindings);
        triggersByEvent = immutableListMap(triggersByEvent);
        countersByEvent = immutableListMap(countersByEvent);
        countersByCategory = immutableListMap(countersByCategory);
        counterBookIds = Collections.unmodifiableSet(new LinkedHashSet<>(counterBookIds));
        configuredItemLootByTable = immutableListMap(configuredItemLootByTable);
        // List.copyOf also rejects null elements, so every loot pattern binding must be non-null.
        configuredItemLootPatterns = List.copyOf(configuredItemLootPatterns);
        reverseReferences = immutableListMap(reverseReferences);
    }

    /**
     * All maps are keyed by definition id. Only definitions flagged both enabled and available
     * reach the binding, trigger, counter and loot indexes, but the raw maps are stored
     * unfiltered. The result carries revision 0 until withRevision assigns one.
     */
    public static RuntimeSnapshot candidate(
            String contentHash,
            Map<ResourceLocation, RarityDefinition> rarities,
            Map<ResourceLocation, TalentPoolDefinition> pools,
            Map<ResourceLocation, TalentDefinition> talents,
            Map<ResourceLocation, CounterRuleDefinition> counters,
            Map<ResourceLocation, TalentBookLayoutDefinition> layouts,
            Map<ResourceLocation, ConfiguredItemDefinition> configuredItems) {
        Map<ResourceLocation, List<ActiveAttributeBinding>> attributes = new LinkedHashMap<>();
        Map<ResourceLocation, List<ActiveEffectImmunityBinding>> immunities = new LinkedHashMap<>();
        Map<ResourceLocation, List<ActiveStatusEffectBinding>> statusEffects = new LinkedHashMap<>();
        Map<ResourceLocation, List<TriggerBinding>> triggers = new LinkedHashMap<>();
        Map<CounterEventType, List<CounterRuleDefinition>> counterIndex = new LinkedHashMap<>();
        Map<ResourceLocation, List<CounterRuleDefinition>> counterCategoryIndex = new LinkedHashMap<>();
        Map<ResourceLocation, List<ConfiguredItemLootBinding>> configuredItemLoot = new LinkedHashMap<>();
        List<ConfiguredItemLootBinding> configuredItemLootPatterns = new ArrayList<>();

        // Each active effect is unwrapped from any ConditionalAction gate and filed under the
        // attribute or effect id it targets. Action types other than the three checked here add no
        // active binding.
        talents.values().stream()
                .filter(TalentDefinition::enabled)
                .filter(TalentDefinition::available)
                .forEach(talent -> {
                    for (var configured : talent.activeEffects()) {
                        var action = ConditionalAction.unwrap(configured);
                        // An ungated action gets null for both conditions, and a gate with an
                        // empty Optional also yields null. For example, a gate that has
                        // enabledWhen but no disabledWhen produces a binding holding (condition,
                        // null).
                        var enabledWhen = configured instanceof ConditionalAction gate
                                ? gate.enabledWhen().orElse(null) : null;
                        var disabledWhen = configured instanceof ConditionalAction gate
                                ? gate.disabledWhen().orElse(null) : null;
                        if (action instanceof AttributeModifierAction attributeAction) {
                            attributes.computeIfAbsent(attributeAction.attribute(),
                                    ignored -> new ArrayList<>()).add(new ActiveAttributeBinding(
                                    talent.id(), attributeAction, enabledWhen, disabledWhen));
                        } else if (action instanceof EffectImmunityAction immunityAction) {
                            immunities.computeIfAbsent(immunityAction.effect(),
                                    ignored -> new ArrayList<>()).add(
                                    new ActiveEffectImmunityBinding(talent.id(), immunityAction,
                                            enabledWhen, disabledWhen));
                        } else if (action instanceof AddEffectAction effectAction) {
                            statusEffects.computeIfAbsent(effectAction.effect(),
                                    ignored -> new ArrayList<>()).add(
                                    new ActiveStatusEffectBinding(talent.id(), effectAction,
                                            enabledWhen, disabledWhen));
                        }
                    }
                    // Talent triggers are grouped by event id. Item triggers are appended to the
                    // same lists further down, so within one event every talent binding comes
                    // before any item binding.
                    for (var trigger : talent.triggers()) {
                        triggers.computeIfAbsent(trigger.event(), ignored -> new ArrayList<>())
                                .add(new TriggerBinding(talent.id(), trigger));
                    }
                });
        counters.values().stream()
                .filter(CounterRuleDefinition::enabled)
                .filter(CounterRuleDefinition::available)
                .forEach(counter -> {
                    // A counter is listed once under its event and once under each of its
                    // categories. For example, a counter with three categories appears in three
                    // category lists.
                    counterIndex.computeIfAbsent(counter.event(), ignored -> new ArrayList<>())
                            .add(counter);
                    counter.categories().forEach(category ->
                            counterCategoryIndex.computeIfAbsent(category, ignored -> new ArrayList<>())
                                    .add(counter));
                });
        configuredItems.values().stream()
                .filter(ConfiguredItemDefinition::enabled)
                .filter(ConfiguredItemDefinition::available)
                .forEach(item -> {
                    for (var trigger : item.triggers()) {
                        triggers.computeIfAbsent(trigger.event(), ignored -> new ArrayList<>())
                                .add(new TriggerBinding(DefinitionKind.ITEM, item.id(), trigger));
                    }
                    // A loot rule with an exact table is filed under that table. Every rule
                    // without one goes into the single pattern list instead.
                    item.loot().forEach(rule -> {
                        var binding = new ConfiguredItemLootBinding(item.id(), rule);
                        rule.exactTable().ifPresentOrElse(
                                table -> configuredItemLoot.computeIfAbsent(table,
                                        ignored -> new ArrayList<>()).add(binding),
                                () -> configuredItemLootPatterns.add(binding));
                    });
                });

        // Counter ids can come from conditions, the synthesis cost (only when synthesis is
        // enabled), counter-touching actions in the four action lists, trigger parts and the
        // duplicate counters of enabled pools. Category references come only from conditions.
        Set<ResourceLocation> referencedCounters = new LinkedHashSet<>();
        Set<ResourceLocation> referencedCategories = new LinkedHashSet<>();
        talents.values().stream()
                .filter(TalentDefinition::enabled)
                .filter(TalentDefinition::available)
                .forEach(talent -> {
                    collectCounterReferences(talent.acquireCondition(), referencedCounters, referencedCategories);
                    if (talent.synthesis().enabled()) {
                        referencedCounters.addAll(talent.synthesis().consumeCounters().keySet());
                    }
                    collectActionCounterReferences(talent.activeEffects(), referencedCounters);
                    collectActionCounterReferences(talent.onAcquire(), referencedCounters);
                    collectActionCounterReferences(talent.onSynthesize(), referencedCounters);
                    collectActionCounterReferences(talent.onRemove(), referencedCounters);
                    talent.triggers().forEach(trigger -> {
                        collectCounterReferences(trigger.condition(), referencedCounters, referencedCategories);
                        collectActionCounterReferences(trigger.actions(), referencedCounters);
                        collectActionCounterReferences(trigger.failureActions(), referencedCounters);
                    });
                });
        pools.values().stream()
                .filter(TalentPoolDefinition::enabled)
                .forEach(pool -> pool.duplicateCounter().ifPresent(referencedCounters::add));
        Set<ResourceLocation> counterBookIds = new LinkedHashSet<>();
        // This loop runs over every counter, whatever its enabled or available flags, unlike the
        // indexes built above.
        counters.values().forEach(counter -> {
            boolean categoryReferenced = counter.categories().stream()
                    .anyMatch(referencedCategories::contains);
            // && binds tighter than ||, so a FULL counter always joins the book. A CONDITION_ONLY
            // counter joins only if its id, or one of its categories, was referenced above, and
            // any other visibility never joins. For example, a CONDITION_ONLY counter in category
            // c qualifies when some enabled, available talent tests CounterCategoryTotalAtLeast on
            // c.
            if (counter.visibility() == CounterVisibility.FULL
                    || counter.visibility() == CounterVisibility.CONDITION_ONLY
                    && (referencedCounters.contains(counter.id()) || categoryReferenced)) {
                counterBookIds.add(counter.id());
            }
        });

        // The enabled layout with the highest priority wins, and ties go to the lexicographically
        // smaller id string. For example, two layouts at priority 5 with ids "a:x" and "b:y"
        // resolve to "a:x". With no enabled layout, DEFAULT is used.
        TalentBookLayoutDefinition activeLayout = layouts.values().stream()
                .filter(TalentBookLayoutDefinition::enabled)
                .sorted(Comparator.comparingInt(TalentBookLayoutDefinition::priority).reversed()
                        .thenComparing(layout -> layout.id().toString()))
                .findFirst()
                .orElse(TalentBookLayoutDefinition.DEFAULT);

        return new RuntimeSnapshot(0, contentHash, rarities, pools, talents, counters, layouts,
                configuredItems, activeLayout, attributes, immunities, statusEffects, triggers,
                counterIndex, counterCategoryIndex, counterBookIds, configuredItemLoot,
                configuredItemLootPatterns,
                DefinitionReferenceIndex.build(rarities, pools, talents, counters, layouts,
                        configuredItems.keySet()));
    }

    public static RuntimeSnapshot candidate(
            String contentHash,
            Map<ResourceLocation, RarityDefinition> rarities,
            Map<ResourceLocation, TalentPoolDefinition> pools,
            Map<ResourceLocation, TalentDefinition> talents,
            Map<ResourceLocation, CounterRuleDefinition> counters,
            Map<ResourceLocation, TalentBookLayoutDefinition> layouts) {
        // Each shorter overload delegates to the next longer one, filling the missing trailing
        // maps with empty ones.
        return candidate(contentHash, rarities, pools, talents, counters, layouts, Map.of());
    }

    public static RuntimeSnapshot candidate(
            String contentHash,
            Map<ResourceLocation, RarityDefinition> rarities,
            Map<ResourceLocation, TalentPoolDefinition> pools,
            Map<ResourceLocation, TalentDefinition> talents,
            Map<ResourceLocation, CounterRuleDefinition> counters) {
        return candidate(contentHash, rarities, pools, talents, counters, Map.of());
    }

    public static RuntimeSnapshot candidate(
            String contentHash,
            Map<ResourceLocation, RarityDefinition> rarities,
            Map<ResourceLocation, TalentPoolDefinition> pools,
            Map<ResourceLocation, TalentDefinition> talents) {
        return candidate(contentHash, rarities, pools, talents, Map.of(), Map.of());
    }

    public static RuntimeSnapshot empty() {
        // With no definitions every index is empty and the book layout falls back to
        // TalentBookLayoutDefinition.DEFAULT.
        return candidate("0".repeat(64), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    public RuntimeSnapshot withRevision(long nextRevision) {
        // Only the revision changes. Passing the collections back through the compact constructor
        // copies them again rather than sharing the originals.
        return new RuntimeSnapshot(nextRevision, contentHash, rarities, pools, talents,
                counters, layouts, configuredItems, bookLayout, attributeBindings, effectImmunityBindings,
                activeStatusEffectBindings, triggersByEvent, countersByEvent, countersByCategory,
                counterBookIds, configuredItemLootByTable, configuredItemLootPatterns,
                reverseReferences);
    }

    public List<DefinitionReference> referencesTo(DefinitionKind kind, ResourceLocation id) {
        // Matching depends on DefinitionTarget equality, and an unknown kind or id returns an
        // empty list instead of null.
        return reverseReferences.getOrDefault(new DefinitionTarget(kind, id), List.of());
    }

    /**
     * All, Any and Not are walked recursively, so a counter nested under Not still counts as
     * referenced. A null condition, or any other condition type, adds nothing.
     */
    private static void collectCounterReferences(
            CompiledCondition condition, Set<ResourceLocation> counters,
            Set<ResourceLocation> categories) {
        if (condition instanceof CompiledCondition.CounterAtLeast counter) {
            counters.add(counter.counter());
        } else if (condition instanceof CompiledCondition.CounterCategoryTotalAtLeast category) {
            categories.add(category.category());
        } else if (condition instanceof CompiledCondition.All all) {
            all.children().forEach(child -> collectCounterReferences(child, counters, categories));
        } else if (condition instanceof CompiledCondition.Any any) {
            any.children().forEach(child -> collectCounterReferences(child, counters, categories));
        } else if (condition instanceof CompiledCondition.Not not) {
            collectCounterReferences(not.child(), counters, categories);
        }
    }

    /**
     * Each action is unwrapped before its type is tested. Only ModifyCounterAction always
     * contributes a counter, while the other two contribute only when their Optional counter is
     * present.
     */
    private static void collectActionCounterReferences(
            List<CompiledAction> actions, Set<ResourceLocation> counters) {
        for (var action : actions) {
            action = ConditionalAction.unwrap(action);
            if (action instanceof ModifyCounterAction modify) {
                counters.add(modify.counter());
            } else if (action instanceof DynamicAttributeModifierAction dynamic) {
                dynamic.counter().ifPresent(counters::add);
            } else if (action instanceof QueueDrawConstraintAction constraint) {
                constraint.successCounter().ifPresent(counters::add);
            }
        }
    }

    /**
     * Keys keep their source order, and each value list is replaced by an unmodifiable copy.
     */
    private static <K, V> Map<K, List<V>> immutableListMap(Map<K, List<V>> source) {
        Map<K, List<V>> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> copy.put(key, List.copyOf(value)));
        return Collections.unmodifiableMap(copy);
    }
}

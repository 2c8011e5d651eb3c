/*
 * Builds a reverse index of cross-references between definitions, mapping each referenced target
 * (kind plus id) to every place that names it. `build` walks talents, pools, counter rules and
 * layouts, and hands each one to a per-kind `index*` method. Those methods descend through nested
 * actions, conditions and draw-constraint specs, and record each reference through `add` with a
 * source kind, source id, usage label and a JSON-path-style location. All of them append into one
 * shared mutable map. `build` then copies it into a sorted, unmodifiable result.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.CompiledCondition;
import com.belmeza.talenteditor.domain.CompiledTrigger;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.CounterRuleDefinition;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.DefinitionReference;
import com.belmeza.talenteditor.domain.DefinitionTarget;
import com.belmeza.talenteditor.domain.DrawConstraintSpec;
import com.belmeza.talenteditor.domain.DrawRefreshBonusAction;
import com.belmeza.talenteditor.domain.DynamicAttributeModifierAction;
import com.belmeza.talenteditor.domain.GiveItemAction;
import com.belmeza.talenteditor.domain.GrantTalentAction;
import com.belmeza.talenteditor.domain.ModifyCounterAction;
import com.belmeza.talenteditor.domain.QueueDrawConstraintAction;
import com.belmeza.talenteditor.domain.RarityDefinition;
import com.belmeza.talenteditor.domain.RevokeTalentAction;
import com.belmeza.talenteditor.domain.TakeItemAction;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.domain.TalentPoolDefinition;
import com.belmeza.talenteditor.domain.UiDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class DefinitionReferenceIndex {
    private DefinitionReferenceIndex() {
    }

    /**
     * Returns only targets that received at least one reference, so a definition nobody points at
     * has no key rather than an empty list. Targets are ordered by `DefinitionKind` ordinal and
     * then by id string. Each target's list is ordered by source kind ordinal, source id string,
     * then path. The outer map is wrapped unmodifiable and each list comes from `toList()`, so
     * callers cannot change the result.
     */
    static Map<DefinitionTarget, List<DefinitionReference>> build(
            Map<ResourceLocation, RarityDefinition> rarities,
            Map<ResourceLocation, TalentPoolDefinition> pools,
            Map<ResourceLocation, TalentDefinition> talents,
            Map<ResourceLocation, CounterRuleDefinition> counters,
            Map<ResourceLocation, TalentBookLayoutDefinition> layouts,
            Set<ResourceLocation> configuredItems) {
        LinkedHashMap<DefinitionTarget, List<DefinitionReference>> references = new LinkedHashMap<>();
        // Each input collection is visited in id-string order. The later sorts are stable, so
        // references that tie on every sort key keep the order in which they were added here.
        talents.values().stream()
                .sorted(byId(TalentDefinition::id))
                .forEach(talent -> indexTalent(references, talent, configuredItems));
        pools.values().stream()
                .sorted(byId(TalentPoolDefinition::id))
                .forEach(pool -> indexPool(references, pool));
        counters.values().stream()
                .sorted(byId(CounterRuleDefinition::id))
                .forEach(counter -> indexCounter(references, counter, configuredItems));
        layouts.values().stream()
                .sorted(byId(TalentBookLayoutDefinition::id))
                .forEach(layout -> indexLayout(references, layout));
        // The mutable map is rebuilt rather than returned, so the sorted insertion order of this
        // `LinkedHashMap` becomes the iteration order callers see.
        LinkedHashMap<DefinitionTarget, List<DefinitionReference>> immutable = new LinkedHashMap<>();
        references.entrySet().stream()
                .sorted(Comparator.<Map.Entry<DefinitionTarget, List<DefinitionReference>>>comparingInt(entry -> entry.getKey().kind().ordinal())
                        .thenComparing(entry -> entry.getKey().id().toString()))
                .forEach(entry -> immutable.put(
                        entry.getKey(),
                        entry.getValue().stream()
                                .sorted(Comparator.<DefinitionReference>comparingInt(value -> value.sourceKind().ordinal())
                                        .thenComparing(value -> value.sourceId().toString())
                                        .thenComparing(DefinitionReference::path))
                                .toList()));
        return Collections.unmodifiableMap(immutable);
    }

    /**
     * Every reference recorded here has source kind `TALENT` and source id `talent.id()`. Paths
     * start at `"$"` and add list indexes, so the second category of a talent is recorded at
     * `"$.categories[1]"`.
     */
    private static void indexTalent(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            TalentDefinition talent,
            Set<ResourceLocation> configuredItems) {
        add(references, DefinitionKind.RARITY, talent.rarity(), DefinitionKind.TALENT, talent.id(), "talent_rarity", "$.rarity");
        for (int index = 0; index < talent.categories().size(); index++) {
            add(references, DefinitionKind.TALENT_CATEGORY, talent.categories().get(index), DefinitionKind.TALENT, talent.id(), "talent_category_member", "$.categories[" + index + "]");
        }
        for (int index = 0; index < talent.offer().pools().size(); index++) {
            add(references, DefinitionKind.POOL, talent.offer().pools().get(index), DefinitionKind.TALENT, talent.id(), "offer_pool", "$.offer.pools[" + index + "]");
        }
        // Active effects are passed one at a time with the index already in the path, so nested
        // action fields extend `"$.activeEffects[2]"` and similar paths.
        for (int actionIndex = 0; actionIndex < talent.activeEffects().size(); actionIndex++) {
            indexAction(references, talent.id(), talent.activeEffects().get(actionIndex), "$.activeEffects[" + actionIndex + "]", configuredItems);
        }
        indexCondition(references, talent.id(), talent.acquireCondition(), "$.acquireCondition", configuredItems);
        for (int index = 0; index < talent.synthesis().consumeTalents().size(); index++) {
            add(references, DefinitionKind.TALENT, talent.synthesis().consumeTalents().get(index), DefinitionKind.TALENT, talent.id(), "synthesis_talent", "$.synthesis.consumeTalents[" + index + "]");
        }
        // Map-keyed references put the quoted key in the path; a counter key `mod:kills` becomes
        // `$.synthesis.consumeCounters["mod:kills"]`. Only the keys are indexed, not the amounts.
        talent.synthesis().consumeCounters().keySet().forEach(counter -> add(references, DefinitionKind.COUNTER, counter, DefinitionKind.TALENT, talent.id(), "synthesis_counter", "$.synthesis.consumeCounters[\"" + counter + "\"]"));
        // Item ids missing from `configuredItems` are dropped here and in every other item check,
        // so only configured items ever appear as `ITEM` targets.
        talent.synthesis().consumeItems().keySet().stream()
                .filter(configuredItems::contains)
                .forEach(item -> add(references, DefinitionKind.ITEM, item, DefinitionKind.TALENT, talent.id(), "synthesis_item", "$.synthesis.consumeItems[\"" + item + "\"]"));
        for (int index = 0; index < talent.triggers().size(); index++) {
            CompiledTrigger trigger = talent.triggers().get(index);
            // The chance counter and chance category are optional and produce a reference only
            // when present.
            if (trigger.chanceCounter().isPresent()) {
                add(references, DefinitionKind.COUNTER, trigger.chanceCounter().orElseThrow(), DefinitionKind.TALENT, talent.id(), "trigger_chance_counter", "$.triggers[" + index + "].chanceCounter");
            }
            if (trigger.chanceCategory().isPresent()) {
                add(references, DefinitionKind.TALENT_CATEGORY, trigger.chanceCategory().orElseThrow(), DefinitionKind.TALENT, talent.id(), "trigger_chance_category", "$.triggers[" + index + "].chanceCategory");
            }
            // A trigger's condition, success actions and failure actions all share the
            // `"$.triggers[i]"` prefix, so their paths differ only in the suffix.
            indexCondition(references, talent.id(), trigger.condition(), "$.triggers[" + index + "].condition", configuredItems);
            for (int actionIndex = 0; actionIndex < trigger.actions().size(); actionIndex++) {
                indexAction(references, talent.id(), trigger.actions().get(actionIndex), "$.triggers[" + index + "].actions[" + actionIndex + "]", configuredItems);
            }
            for (int actionIndex = 0; actionIndex < trigger.failureActions().size(); actionIndex++) {
                indexAction(references, talent.id(), trigger.failureActions().get(actionIndex), "$.triggers[" + index + "].failureActions[" + actionIndex + "]", configuredItems);
            }
        }
        // The three lifecycle lists go through `indexActions`, which appends the list index to
        // each base path, for example `"$.onRemove[0]"`.
        indexActions(references, talent.id(), talent.onAcquire(), "$.onAcquire", configuredItems);
        indexActions(references, talent.id(), talent.onSynthesize(), "$.onSynthesize", configuredItems);
        indexActions(references, talent.id(), talent.onRemove(), "$.onRemove", configuredItems);
    }

    private static void indexActions(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            ResourceLocation sourceId,
            List<CompiledAction> actions,
            String path,
            Set<ResourceLocation> configuredItems) {
        for (int index = 0; index < actions.size(); index++) {
            indexAction(references, sourceId, actions.get(index), path + "[" + index + "]", configuredItems);
        }
    }

    /**
     * A `ConditionalAction` has its `enabledWhen` and `disabledWhen` conditions indexed under
     * those suffixes. Its delegate is then examined at the same path, with no extra segment, so
     * the delegate's fields appear directly under the action's path. Action types not matched by
     * the chain below add nothing.
     */
    private static void indexAction(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            ResourceLocation sourceId,
            CompiledAction action,
            String path,
            Set<ResourceLocation> configuredItems) {
        if (action instanceof ConditionalAction gate) {
            gate.enabledWhen().ifPresent(condition -> indexCondition(references, sourceId, condition, path + ".enabledWhen", configuredItems));
            gate.disabledWhen().ifPresent(condition -> indexCondition(references, sourceId, condition, path + ".disabledWhen", configuredItems));
            action = gate.delegate();
        }
        // All references recorded from actions use source kind `TALENT`, whatever list the action
        // came from.
        if (action instanceof DrawRefreshBonusAction bonus) {
            for (int poolIndex = 0; poolIndex < bonus.pools().size(); poolIndex++) {
                add(references, DefinitionKind.POOL, bonus.pools().get(poolIndex), DefinitionKind.TALENT, sourceId, "refresh_bonus_pool", path + ".pools[" + poolIndex + "]");
            }
        } else if (action instanceof DynamicAttributeModifierAction dynamic) {
            dynamic.counter().ifPresent(counter -> add(references, DefinitionKind.COUNTER, counter, DefinitionKind.TALENT, sourceId, "dynamic_attribute_counter", path + ".counter"));
        } else if (action instanceof QueueDrawConstraintAction constraint) {
            indexDrawConstraint(references, sourceId, constraint, path);
        } else if (action instanceof GrantTalentAction grant) {
            add(references, DefinitionKind.TALENT, grant.talent(), DefinitionKind.TALENT, sourceId, "grant_talent", path + ".talent");
        } else if (action instanceof RevokeTalentAction revoke) {
            add(references, DefinitionKind.TALENT, revoke.talent(), DefinitionKind.TALENT, sourceId, "revoke_talent", path + ".talent");
        } else if (action instanceof ModifyCounterAction modify) {
            add(references, DefinitionKind.COUNTER, modify.counter(), DefinitionKind.TALENT, sourceId, "modify_counter", path + ".counter");
        } else if (action instanceof GiveItemAction give && configuredItems.contains(give.item())) {
            add(references, DefinitionKind.ITEM, give.item(), DefinitionKind.TALENT, sourceId, "give_item", path + ".item");
        } else if (action instanceof TakeItemAction take && configuredItems.contains(take.item())) {
            add(references, DefinitionKind.ITEM, take.item(), DefinitionKind.TALENT, sourceId, "take_item", path + ".item");
        }
    }

    /**
     * The main spec is indexed at the action's own path, and the optional milestone spec under
     * `".milestone"`. A milestone talent therefore lands at `path + ".milestone.talents[0]"`.
     */
    private static void indexDrawConstraint(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            ResourceLocation sourceId,
            QueueDrawConstraintAction constraint,
            String path) {
        indexDrawConstraintSpec(references, sourceId, constraint.spec(), path);
        constraint.successCounter().ifPresent(counter -> add(references, DefinitionKind.COUNTER, counter, DefinitionKind.TALENT, sourceId, "draw_constraint_success_counter", path + ".successCounter"));
        constraint.milestone().ifPresent(spec -> indexDrawConstraintSpec(references, sourceId, spec, path + ".milestone"));
    }

    /**
     * Indexes the talents, categories, rarities and pools of one spec, each list with its own
     * position index and a distinct usage label.
     */
    private static void indexDrawConstraintSpec(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            ResourceLocation sourceId,
            DrawConstraintSpec constraint,
            String path) {
        for (int index = 0; index < constraint.talents().size(); index++) {
            add(references, DefinitionKind.TALENT, constraint.talents().get(index), DefinitionKind.TALENT, sourceId, "draw_constraint_talent", path + ".talents[" + index + "]");
        }
        for (int index = 0; index < constraint.categories().size(); index++) {
            add(references, DefinitionKind.TALENT_CATEGORY, constraint.categories().get(index), DefinitionKind.TALENT, sourceId, "draw_constraint_category", path + ".categories[" + index + "]");
        }
        for (int index = 0; index < constraint.rarities().size(); index++) {
            add(references, DefinitionKind.RARITY, constraint.rarities().get(index), DefinitionKind.TALENT, sourceId, "draw_constraint_rarity", path + ".rarities[" + index + "]");
        }
        for (int index = 0; index < constraint.pools().size(); index++) {
            add(references, DefinitionKind.POOL, constraint.pools().get(index), DefinitionKind.TALENT, sourceId, "draw_constraint_pool", path + ".pools[" + index + "]");
        }
    }

    /**
     * Pool references use source kind `POOL`. A rarity that is a key in both `rarityWeights` and
     * `luckFactors` produces two separate references with different usages and paths.
     */
    private static void indexPool(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            TalentPoolDefinition pool) {
        pool.rarityWeights().keySet().forEach(rarity -> add(references, DefinitionKind.RARITY, rarity, DefinitionKind.POOL, pool.id(), "pool_rarity_weight", "$.rarityWeights[\"" + rarity + "\"]"));
        pool.luckFactors().keySet().forEach(rarity -> add(references, DefinitionKind.RARITY, rarity, DefinitionKind.POOL, pool.id(), "pool_luck_factor", "$.luckFactors[\"" + rarity + "\"]"));
        pool.pityRarity().ifPresent(rarity -> add(references, DefinitionKind.RARITY, rarity, DefinitionKind.POOL, pool.id(), "pool_pity_rarity", "$.pityRarity"));
        pool.duplicateCounter().ifPresent(counter -> add(references, DefinitionKind.COUNTER, counter, DefinitionKind.POOL, pool.id(), "pool_duplicate_counter", "$.duplicateCounter"));
    }

    /**
     * Counter-rule references use source kind `COUNTER`. Categories here are `COUNTER_CATEGORY`
     * targets, unlike talent categories, which are `TALENT_CATEGORY`.
     */
    private static void indexCounter(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            CounterRuleDefinition counter,
            Set<ResourceLocation> configuredItems) {
        for (int index = 0; index < counter.categories().size(); index++) {
            add(references, DefinitionKind.COUNTER_CATEGORY, counter.categories().get(index), DefinitionKind.COUNTER, counter.id(), "counter_category_member", "$.categories[" + index + "]");
        }
        for (int index = 0; index < counter.requiredTalents().size(); index++) {
            add(references, DefinitionKind.TALENT, counter.requiredTalents().get(index), DefinitionKind.COUNTER, counter.id(), "counter_required_talent", "$.requiredTalents[" + index + "]");
        }
        // The item filter is checked per entry, so the recorded index is the position in the full
        // `items()` list, skipped entries included.
        for (int index = 0; index < counter.items().size(); index++) {
            ResourceLocation item = counter.items().get(index);
            if (configuredItems.contains(item)) {
                add(references, DefinitionKind.ITEM, item, DefinitionKind.COUNTER, counter.id(), "counter_item_filter", "$.items[" + index + "]");
            }
        }
    }

    /**
     * Layout references use source kind `LAYOUT` and come from two places: draw buttons in the
     * optional book UI, and fixed talents in page slots.
     */
    private static void indexLayout(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            TalentBookLayoutDefinition layout) {
        layout.bookUi().ifPresent(ui -> {
            for (int i = 0; i < ui.elements().size(); i++) {
                UiDocument.Element e = ui.elements().get(i);
                // Only elements with type `"button"` and action `"draw"` count. A blank target is
                // recorded as a reference to the pool `talent_editor:default` instead of being
                // skipped.
                if (e.type().equals("button") && e.action().equals("draw")) {
                    add(references, DefinitionKind.POOL, new ResourceLocation(e.target().isBlank() ? "talent_editor:default" : e.target()), DefinitionKind.LAYOUT, layout.id(), "ui_draw_pool", "$.bookUi.elements[" + i + "].target");
                }
            }
        });
        // Slots without a talent are skipped; the path keeps both page and slot index, for example
        // `"$.pages[0].slots[3].talent"`.
        for (int pageIndex = 0; pageIndex < layout.pages().size(); pageIndex++) {
            TalentBookLayoutDefinition.PageDefinition page = layout.pages().get(pageIndex);
            for (int slotIndex = 0; slotIndex < page.slots().size(); slotIndex++) {
                Optional<ResourceLocation> talent = page.slots().get(slotIndex).talent();
                if (talent.isPresent()) {
                    add(references, DefinitionKind.TALENT, talent.orElseThrow(), DefinitionKind.LAYOUT, layout.id(), "layout_fixed_talent", "$.pages[" + pageIndex + "].slots[" + slotIndex + "].talent");
                }
            }
        }
    }

    /**
     * Recurses through `All`, `Any` and `Not`, extending the path at each level. A talent check
     * nested as the second child of an `All` and then inside a `Not` is recorded at `path +
     * ".children[1].child.talent"`. `HasItem` and `EventItem` share the usage `"condition_item"`
     * and are indexed only for configured items. Condition types not listed here add nothing.
     */
    private static void indexCondition(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            ResourceLocation sourceId,
            CompiledCondition condition,
            String path,
            Set<ResourceLocation> configuredItems) {
        if (condition instanceof CompiledCondition.HasTalent hasTalent) {
            add(references, DefinitionKind.TALENT, hasTalent.talent(), DefinitionKind.TALENT, sourceId, "condition_talent", path + ".talent");
        } else if (condition instanceof CompiledCondition.EventTalent eventTalent) {
            add(references, DefinitionKind.TALENT, eventTalent.talent(), DefinitionKind.TALENT, sourceId, "condition_event_talent", path + ".talent");
        } else if (condition instanceof CompiledCondition.EventTalentCategory eventTalentCategory) {
            add(references, DefinitionKind.TALENT_CATEGORY, eventTalentCategory.category(), DefinitionKind.TALENT, sourceId, "condition_event_talent_category", path + ".category");
        } else if (condition instanceof CompiledCondition.EventTalentRarity eventTalentRarity) {
            add(references, DefinitionKind.RARITY, eventTalentRarity.rarity(), DefinitionKind.TALENT, sourceId, "condition_event_talent_rarity", path + ".rarity");
        } else if (condition instanceof CompiledCondition.CounterAtLeast counterAtLeast) {
            add(references, DefinitionKind.COUNTER, counterAtLeast.counter(), DefinitionKind.TALENT, sourceId, "condition_counter", path + ".counter");
        } else if (condition instanceof CompiledCondition.CategoryCountAtLeast categoryCountAtLeast) {
            add(references, DefinitionKind.TALENT_CATEGORY, categoryCountAtLeast.category(), DefinitionKind.TALENT, sourceId, "condition_talent_category", path + ".category");
        } else if (condition instanceof CompiledCondition.CounterCategoryTotalAtLeast counterCategoryTotalAtLeast) {
            add(references, DefinitionKind.COUNTER_CATEGORY, counterCategoryTotalAtLeast.category(), DefinitionKind.TALENT, sourceId, "condition_counter_category", path + ".category");
        } else if (condition instanceof CompiledCondition.HasItem hasItem && configuredItems.contains(hasItem.item())) {
            add(references, DefinitionKind.ITEM, hasItem.item(), DefinitionKind.TALENT, sourceId, "condition_item", path + ".item");
        } else if (condition instanceof CompiledCondition.EventItem eventItem && configuredItems.contains(eventItem.item())) {
            add(references, DefinitionKind.ITEM, eventItem.item(), DefinitionKind.TALENT, sourceId, "condition_item", path + ".item");
        } else if (condition instanceof CompiledCondition.All all) {
            for (int index = 0; index < all.children().size(); index++) {
                indexCondition(references, sourceId, all.children().get(index), path + ".children[" + index + "]", configuredItems);
            }
        } else if (condition instanceof CompiledCondition.Any any) {
            for (int index = 0; index < any.children().size(); index++) {
                indexCondition(references, sourceId, any.children().get(index), path + ".children[" + index + "]", configuredItems);
            }
        } else if (condition instanceof CompiledCondition.Not not) {
            indexCondition(references, sourceId, not.child(), path + ".child", configuredItems);
        }
    }

    /**
     * Creates the target's list the first time the target is seen. No de-duplication is done, so a
     * source naming the same target in two places yields two entries.
     */
    private static void add(
            Map<DefinitionTarget, List<DefinitionReference>> references,
            DefinitionKind targetKind,
            ResourceLocation targetId,
            DefinitionKind sourceKind,
            ResourceLocation sourceId,
            String usage,
            String path) {
        DefinitionTarget target = new DefinitionTarget(targetKind, targetId);
        references.computeIfAbsent(target, ignored -> new ArrayList<>()).add(new DefinitionReference(
                target,
                sourceKind,
                sourceId,
                usage,
                path));
    }

    /**
     * Compares ids by their full string form, so ordering is lexicographic on `"namespace:path"`
     * rather than by namespace and path separately.
     */
    private static <T> Comparator<T> byId(Function<T, ResourceLocation> id) {
        return Comparator.comparing(value -> id.apply(value).toString());
    }
}

/*
 * Decides whether compiled talent conditions hold for a server player, using an immutable snapshot
 * of that player's state plus optional details of the event being handled. `context` gathers
 * inventory item counts, owned talents, counters, per-category talent counts and capped
 * per-category counter totals, reading talent data from the active snapshot. `eventContext` builds
 * that same base and then adds the entity, damage, item, block and talent involved in an event.
 * `test` then dispatches on the condition variant and recurses for `All`, `Any` and `Not` against
 * one shared `Context`.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.compat.CuriosIntegration;
import com.belmeza.talenteditor.domain.CompiledCondition;
import com.belmeza.talenteditor.domain.NumericExpression;
import com.belmeza.talenteditor.player.PlayerTalents;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static methods and keeps no state, so each call works only from the `Context` and
 * resolver it is given.
 */
public final class ConditionEvaluator {
    private ConditionEvaluator() {
    }

    /**
     * Builds a fresh base context on every call, with no event data and no resolver, so event and
     * expression conditions under it evaluate to false.
     */
    public static boolean test(final CompiledCondition condition, final ServerPlayer player) {
        return test(condition, context(player));
    }

    /**
     * Passes a null resolver, so every `ExpressionCompare` reached from here evaluates to false.
     */
    public static boolean test(final CompiledCondition condition, final Context context) {
        return test(condition, context, null);
    }

    /**
     * Each branch reads one part of the context, and absent data resolves to false rather than
     * throwing. The same context and resolver are handed down to every child.
     */
    public static boolean test(
            final CompiledCondition condition,
            final Context context,
            final NumericExpression.Resolver expressionResolver) {
        if (condition instanceof CompiledCondition.Always always) {
            return always.value();
        }
        if (condition instanceof CompiledCondition.All all) {
            // `allMatch` on an empty child list yields true and stops at the first false child, so
            // later children are not evaluated.
            return all.children().stream().allMatch(child -> test(child, context, expressionResolver));
        }
        if (condition instanceof CompiledCondition.Any any) {
            // `anyMatch` on an empty child list yields false and stops at the first true child.
            return any.children().stream().anyMatch(child -> test(child, context, expressionResolver));
        }
        if (condition instanceof CompiledCondition.Not not) {
            return !test(not.child(), context, expressionResolver);
        }
        if (condition instanceof CompiledCondition.HasTalent hasTalent) {
            return context.talents().contains(hasTalent.talent());
        }
        if (condition instanceof CompiledCondition.CounterAtLeast counter) {
            // A counter the player has never touched counts as 0. For example, `CounterAtLeast(c,
            // 0)` passes for a missing counter, but `CounterAtLeast(c, 1)` fails.
            return context.counters().getOrDefault(counter.counter(), 0L) >= counter.value();
        }
        if (condition instanceof CompiledCondition.CategoryCountAtLeast categoryCount) {
            return context.categoryCounts().getOrDefault(categoryCount.category(), 0) >= categoryCount.count();
        }
        if (condition instanceof CompiledCondition.CounterCategoryTotalAtLeast counterCategory) {
            // Totals are capped at 1000000000000 when the context is built, so a threshold above
            // that value can never pass.
            return context.counterCategoryTotals().getOrDefault(counterCategory.category(), 0L) >= counterCategory.value();
        }
        if (condition instanceof CompiledCondition.HasItem hasItem) {
            // The key is whatever id `context` chose for the stack: the configured definition id
            // when the stack has one, otherwise its registry key.
            return context.itemCounts().getOrDefault(hasItem.item(), 0) >= hasItem.count();
        }
        if (condition instanceof CompiledCondition.AttributeCompare attributeCompare) {
            // Contexts built through the constructors that take no player carry a null player, so
            // attribute checks fail for them.
            if (context.player() == null) {
                return false;
            }
            final var attribute = ForgeRegistries.ATTRIBUTES.getValue(attributeCompare.attribute());
            // All three checks must pass. The id must be registered, the first player call must
            // return non-null for that attribute, and only then is the operator applied to the
            // second call's value and the configured value.
            return attribute != null
                    && context.player().m_21051_(attribute) != null
                    && attributeCompare.operator().test(context.player().m_21133_(attribute), attributeCompare.value());
        }
        if (condition instanceof CompiledCondition.EventEntityType entityType) {
            // Fails when the event had no entity, or when the entity type had no registry key.
            return context.eventEntityType().filter(entityType.entityType()::equals).isPresent();
        }
        if (condition instanceof CompiledCondition.EventEntityTag entityTag) {
            return context.eventEntityTags().contains(entityTag.tag());
        }
        if (condition instanceof CompiledCondition.EventEntityEffect entityEffect) {
            return context.eventEntityEffects().contains(entityEffect.effect());
        }
        if (condition instanceof CompiledCondition.DamageTypeTag damageTag) {
            return context.damageTypeTags().contains(damageTag.tag());
        }
        if (condition instanceof CompiledCondition.EventTalent eventTalent) {
            return context.eventTalent().filter(eventTalent.talent()::equals).isPresent();
        }
        if (condition instanceof CompiledCondition.EventTalentCategory eventCategory) {
            return context.eventTalentCategories().contains(eventCategory.category());
        }
        if (condition instanceof CompiledCondition.EventTalentRarity rarity) {
            return context.eventTalentRarity().filter(rarity.rarity()::equals).isPresent();
        }
        if (condition instanceof CompiledCondition.EventItem eventItem) {
            return context.eventItem().filter(eventItem.item()::equals).isPresent();
        }
        if (condition instanceof CompiledCondition.EventItemTag itemTag) {
            return context.eventItemTags().contains(itemTag.tag());
        }
        if (condition instanceof CompiledCondition.EventItemEdible) {
            // Looks up whatever id `eventItem` holds in the item registry and asks the registered
            // item. With no event item the chain is empty and the result is false.
            return context.eventItem()
                    .map(ForgeRegistries.ITEMS::getValue)
                    .map(registeredItem -> registeredItem.m_41472_())
                    .orElse(false);
        }
        if (condition instanceof CompiledCondition.EventBlock block) {
            return context.eventBlock().filter(block.block()::equals).isPresent();
        }
        if (condition instanceof CompiledCondition.EventBlockTag blockTag) {
            return context.eventBlockTags().contains(blockTag.tag());
        }
        if (condition instanceof CompiledCondition.CuriosEquipped curios) {
            // Delegates to `CuriosIntegration`, and is false when the context carries no player.
            return context.player() != null && CuriosIntegration.hasEquipped(context.player(), curios.item());
        }
        if (condition instanceof CompiledCondition.ExpressionCompare expressionCompare) {
            // The expressions need a resolver to read values, so without one the comparison cannot
            // run and is treated as not met.
            if (expressionResolver == null) {
                return false;
            }
            return expressionCompare.operator().test(
                    expressionCompare.left().evaluate(expressionResolver),
                    expressionCompare.right().evaluate(expressionResolver));
        }
        // Any condition variant not matched above is treated as false, and so `Not` over such a
        // variant is true.
        return false;
    }

    /**
     * Dereferences `player` throughout, so it must be non-null. The returned context has empty
     * event fields but keeps the player for attribute and Curios checks.
     */
    public static Context context(final ServerPlayer player) {
        final var items = new LinkedHashMap<ResourceLocation, Integer>();
        // Walks every slot of the player's inventory container by index, skipping empty stacks.
        for (var slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            final var stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            final var logicalId = com.belmeza.talenteditor.item.ConfiguredItem.definitionId(stack);
            if (logicalId.isPresent()) {
                // Counts for the same id are summed across slots. For example, stacks of 64 and 10
                // with one id give 74.
                items.merge(logicalId.orElseThrow(), stack.m_41613_(), Integer::sum);
                continue;
            }
            // Reached only for stacks without a configured definition id. Stacks whose item has no
            // registry key are left out of the counts.
            final var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null) {
                items.merge(id, stack.m_41613_(), Integer::sum);
            }
        }
        final var owned = PlayerTalents.owned(player);
        final var categoryCounts = new LinkedHashMap<ResourceLocation, Integer>();
        final var snapshot = TalentEditorMod.SNAPSHOTS.active();
        // Each source talent counts once toward each of its categories, and only if it exists in
        // the active snapshot and is both enabled and available. For example, two such talents
        // both listing category X give X = 2.
        for (final var id : PlayerTalents.categorySources(player)) {
            final var talent = snapshot.talents().get(id);
            if (talent != null && talent.enabled() && talent.available()) {
                talent.categories().forEach(category -> categoryCounts.merge(category, 1, Integer::sum));
            }
        }
        final var counters = PlayerTalents.counters(player);
        final var counterCategoryTotals = new LinkedHashMap<ResourceLocation, Long>();
        // Sums the player's counter values for every rule grouped under each category in the
        // active snapshot. A rule with no stored value adds 0.
        snapshot.countersByCategory().forEach((category, rules) -> {
            var total = 0L;
            for (final var rule : rules) {
                final var value = counters.getOrDefault(rule.id(), 0L);
                // Saturate the category total instead of letting it grow without bound.
                if (value >= 1000000000000L - total) {
                    total = 1000000000000L;
                    break;
                }
                total += value;
            }
            // Categories whose total is 0 or less are left out. `test` reads a missing category as
            // 0L, so it makes no difference to comparisons.
            if (total > 0L) {
                counterCategoryTotals.put(category, total);
            }
        });
        return new Context(owned, counters, items, categoryCounts, counterCategoryTotals, player);
    }

    /**
     * Uses the `f_41583_` stack as the event item, with no block and no talent.
     */
    public static Context eventContext(
            final ServerPlayer player,
            final Entity eventEntity,
            final DamageSource damageSource) {
        return eventContext(
                player,
                eventEntity,
                damageSource,
                ItemStack.f_41583_,
                null);
    }

    /**
     * Uses no event talent, so the talent, category and rarity fields end up empty.
     */
    public static Context eventContext(
            final ServerPlayer player,
            final Entity eventEntity,
            final DamageSource damageSource,
            final ItemStack eventItem,
            final BlockState eventBlock) {
        return eventContext(player, eventEntity, damageSource, eventItem, eventBlock, null);
    }

    /**
     * The base part comes from `context(player)`, so `player` must be non-null. Every other
     * argument may be null, and a null argument yields an empty Optional or an empty set for its
     * fields.
     */
    public static Context eventContext(
            final ServerPlayer player,
            final Entity eventEntity,
            final DamageSource damageSource,
            final ItemStack eventItem,
            final BlockState eventBlock,
            final ResourceLocation eventTalent) {
        final var base = context(player);
        final var type = eventEntity == null
                ? null
                : ForgeRegistries.ENTITY_TYPES.getKey(eventEntity.m_6095_());
        // Entity tags are taken from the entity's type, so they describe the kind of entity rather
        // than the individual entity.
        final var entityTags = eventEntity == null
                ? Set.<ResourceLocation>of()
                : eventEntity.m_6095_().m_204041_().m_203616_()
                        .map(TagKey::f_203868_)
                        .collect(Collectors.toUnmodifiableSet());
        // Only living entities carry effects. Effects with no registry key are dropped by the null
        // filter, because `Collectors.toUnmodifiableSet` rejects nulls.
        final var entityEffects = eventEntity instanceof LivingEntity livingEntity
                ? livingEntity.m_21220_().stream()
                        .map(effect -> ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_()))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toUnmodifiableSet())
                : Set.<ResourceLocation>of();
        final var damageTags = damageSource == null
                ? Set.<ResourceLocation>of()
                : damageSource.m_269150_().m_203616_()
                        .map(TagKey::f_203868_)
                        .collect(Collectors.toUnmodifiableSet());
        // A null item is replaced by the same stack the three-argument overload passes, so the
        // `m_41619_` checks below never see null.
        final var effectiveItem = eventItem == null ? ItemStack.f_41583_ : eventItem;
        // Follows the same rule as the inventory counts: the configured definition id wins and the
        // registry key is the fallback. This keeps `EventItem` consistent with `HasItem`.
        final var item = effectiveItem.m_41619_()
                ? null
                : com.belmeza.talenteditor.item.ConfiguredItem.definitionId(effectiveItem)
                        .orElseGet(() -> ForgeRegistries.ITEMS.getKey(effectiveItem.m_41720_()));
        // Tags come from the underlying item even when the id above is a configured definition id.
        final var itemTags = effectiveItem.m_41619_()
                ? Set.<ResourceLocation>of()
                : effectiveItem.m_41720_().m_204114_().m_203616_()
                        .map(TagKey::f_203868_)
                        .collect(Collectors.toUnmodifiableSet());
        final var block = eventBlock == null
                ? null
                : ForgeRegistries.BLOCKS.getKey(eventBlock.m_60734_());
        final var blockTags = eventBlock == null
                ? Set.<ResourceLocation>of()
                : eventBlock.m_60734_().m_204297_().m_203616_()
                        .map(TagKey::f_203868_)
                        .collect(Collectors.toUnmodifiableSet());
        // Reads the active snapshot again. A talent id missing from it still fills `eventTalent`
        // below, but leaves categories and rarity empty.
        final var selectedTalent = eventTalent == null
                ? null
                : TalentEditorMod.SNAPSHOTS.active().talents().get(eventTalent);
        final var selectedCategories = selectedTalent == null
                ? Set.<ResourceLocation>of()
                : Set.copyOf(selectedTalent.categories());
        final var selectedRarity = selectedTalent == null ? null : selectedTalent.rarity();
        return new Context(
                base.talents(),
                base.counters(),
                base.itemCounts(),
                base.categoryCounts(),
                base.counterCategoryTotals(),
                Optional.ofNullable(type),
                entityTags,
                entityEffects,
                damageTags,
                Optional.ofNullable(eventTalent),
                selectedCategories,
                Optional.ofNullable(selectedRarity),
                Optional.ofNullable(item),
                itemTags,
                Optional.ofNullable(block),
                blockTags,
                player);
    }

    /**
     * Immutable view of the player and event state. Counter and category maps hold only entries
     * that were present when the context was built, and callers treat any missing key as zero.
     */
    public record Context(
            Set<ResourceLocation> talents,
            Map<ResourceLocation, Long> counters,
            Map<ResourceLocation, Integer> itemCounts,
            Map<ResourceLocation, Integer> categoryCounts,
            Map<ResourceLocation, Long> counterCategoryTotals,
            Optional<ResourceLocation> eventEntityType,
            Set<ResourceLocation> eventEntityTags,
            Set<ResourceLocation> eventEntityEffects,
            Set<ResourceLocation> damageTypeTags,
            Optional<ResourceLocation> eventTalent,
            Set<ResourceLocation> eventTalentCategories,
            Optional<ResourceLocation> eventTalentRarity,
            Optional<ResourceLocation> eventItem,
            Set<ResourceLocation> eventItemTags,
            Optional<ResourceLocation> eventBlock,
            Set<ResourceLocation> eventBlockTags,
            ServerPlayer player) {
        /**
         * Copies each collection into an unmodifiable one. `Set.copyOf` and `Map.copyOf` throw on
         * a null collection or null elements, so callers must pass empty collections instead.
         * Iteration order of the inputs is not kept.
         */
        public Context {
            talents = Set.copyOf(talents);
            counters = Map.copyOf(counters);
            itemCounts = Map.copyOf(itemCounts);
            categoryCounts = Map.copyOf(categoryCounts);
            counterCategoryTotals = Map.copyOf(counterCategoryTotals);
            // Only the Optional components accept null, which is normalised to empty here.
            // `player` is left as given and may be null.
            eventEntityType = eventEntityType == null ? Optional.empty() : eventEntityType;
            eventEntityTags = Set.copyOf(eventEntityTags);
            eventEntityEffects = Set.copyOf(eventEntityEffects);
            damageTypeTags = Set.copyOf(damageTypeTags);
            eventTalent = eventTalent == null ? Optional.empty() : eventTalent;
            eventTalentCategories = Set.copyOf(eventTalentCategories);
            eventTalentRarity = eventTalentRarity == null ? Optional.empty() : eventTalentRarity;
            eventItem = eventItem == null ? Optional.empty() : eventItem;
            eventItemTags = Set.copyOf(eventItemTags);
            eventBlock = eventBlock == null ? Optional.empty() : eventBlock;
            eventBlockTags = Set.copyOf(eventBlockTags);
        }

        /**
         * Carries all event data but leaves the player null, so attribute and Curios conditions
         * fail.
         */
        public Context(
                final Set<ResourceLocation> talents,
                final Map<ResourceLocation, Long> counters,
                final Map<ResourceLocation, Integer> itemCounts,
                final Map<ResourceLocation, Integer> categoryCounts,
                final Map<ResourceLocation, Long> counterCategoryTotals,
                final Optional<ResourceLocation> eventEntityType,
                final Set<ResourceLocation> eventEntityTags,
                final Set<ResourceLocation> eventEntityEffects,
                final Set<ResourceLocation> damageTypeTags,
                final Optional<ResourceLocation> eventTalent,
                final Set<ResourceLocation> eventTalentCategories,
                final Optional<ResourceLocation> eventTalentRarity,
                final Optional<ResourceLocation> eventItem,
                final Set<ResourceLocation> eventItemTags,
                final Optional<ResourceLocation> eventBlock,
                final Set<ResourceLocation> eventBlockTags) {
            this(
                    talents,
                    counters,
                    itemCounts,
                    categoryCounts,
                    counterCategoryTotals,
                    eventEntityType,
                    eventEntityTags,
                    eventEntityEffects,
                    damageTypeTags,
                    eventTalent,
                    eventTalentCategories,
                    eventTalentRarity,
                    eventItem,
                    eventItemTags,
                    eventBlock,
                    eventBlockTags,
                    null);
        }

        /**
         * Omits entity effects and every event-talent field, filling them with empty values.
         */
        public Context(
                final Set<ResourceLocation> talents,
                final Map<ResourceLocation, Long> counters,
                final Map<ResourceLocation, Integer> itemCounts,
                final Map<ResourceLocation, Integer> categoryCounts,
                final Map<ResourceLocation, Long> counterCategoryTotals,
                final Optional<ResourceLocation> eventEntityType,
                final Set<ResourceLocation> eventEntityTags,
                final Set<ResourceLocation> damageTypeTags,
                final Optional<ResourceLocation> eventItem,
                final Set<ResourceLocation> eventItemTags,
                final Optional<ResourceLocation> eventBlock,
                final Set<ResourceLocation> eventBlockTags) {
            // The effects set is defaulted between the entity tags and the damage tags, so the
            // argument order here differs from the shorter parameter list.
            this(
                    talents,
                    counters,
                    itemCounts,
                    categoryCounts,
                    counterCategoryTotals,
                    eventEntityType,
                    eventEntityTags,
                    Set.of(),
                    damageTypeTags,
                    Optional.empty(),
                    Set.of(),
                    Optional.empty(),
                    eventItem,
                    eventItemTags,
                    eventBlock,
                    eventBlockTags,
                    null);
        }

        /**
         * Carries entity and damage data only, with no item, block, talent or player.
         */
        public Context(
                final Set<ResourceLocation> talents,
                final Map<ResourceLocation, Long> counters,
                final Map<ResourceLocation, Integer> itemCounts,
                final Map<ResourceLocation, Integer> categoryCounts,
                final Map<ResourceLocation, Long> counterCategoryTotals,
                final Optional<ResourceLocation> eventEntityType,
                final Set<ResourceLocation> eventEntityTags,
                final Set<ResourceLocation> damageTypeTags) {
            this(
                    talents,
                    counters,
                    itemCounts,
                    categoryCounts,
                    counterCategoryTotals,
                    eventEntityType,
                    eventEntityTags,
                    Set.of(),
                    damageTypeTags,
                    Optional.empty(),
                    Set.of(),
                    Optional.empty(),
                    Optional.empty(),
                    Set.of(),
                    Optional.empty(),
                    Set.of(),
                    null);
        }

        /**
         * Base state only, with every event field empty and a null player.
         */
        public Context(
                final Set<ResourceLocation> talents,
                final Map<ResourceLocation, Long> counters,
                final Map<ResourceLocation, Integer> itemCounts,
                final Map<ResourceLocation, Integer> categoryCounts,
                final Map<ResourceLocation, Long> counterCategoryTotals) {
            this(
                    talents,
                    counters,
                    itemCounts,
                    categoryCounts,
                    counterCategoryTotals,
                    Optional.empty(),
                    Set.of(),
                    Set.of(),
                    Set.of(),
                    Optional.empty(),
                    Set.of(),
                    Optional.empty(),
                    Optional.empty(),
                    Set.of(),
                    Optional.empty(),
                    Set.of(),
                    null);
        }

        /**
         * Matches what `context(player)` builds: base state and the player, with no event data.
         */
        public Context(
                final Set<ResourceLocation> talents,
                final Map<ResourceLocation, Long> counters,
                final Map<ResourceLocation, Integer> itemCounts,
                final Map<ResourceLocation, Integer> categoryCounts,
                final Map<ResourceLocation, Long> counterCategoryTotals,
                final ServerPlayer player) {
            this(
                    talents,
                    counters,
                    itemCounts,
                    categoryCounts,
                    counterCategoryTotals,
                    Optional.empty(),
                    Set.of(),
                    Set.of(),
                    Set.of(),
                    Optional.empty(),
                    Set.of(),
                    Optional.empty(),
                    Optional.empty(),
                    Set.of(),
                    Optional.empty(),
                    Set.of(),
                    player);
        }

        public Context(
                final Set<ResourceLocation> talents,
                final Map<ResourceLocation, Long> counters,
                final Map<ResourceLocation, Integer> itemCounts,
                final Map<ResourceLocation, Integer> categoryCounts) {
            // Defaults the counter-category totals to empty, so `CounterCategoryTotalAtLeast`
            // passes only for values of 0 or less.
            this(talents, counters, itemCounts, categoryCounts, Map.of());
        }

        public Context(
                final Set<ResourceLocation> talents,
                final Map<ResourceLocation, Long> counters,
                final Map<ResourceLocation, Integer> itemCounts) {
            // Defaults both category maps to empty.
            this(talents, counters, itemCounts, Map.of(), Map.of());
        }

        /**
         * Only `HasTalent` can read anything here. Counter, item and category checks see zeros,
         * and event, player and expression checks evaluate to false.
         */
        public static Context empty(final Set<ResourceLocation> talents) {
            return new Context(talents, Map.of(), Map.of(), Map.of(), Map.of());
        }
    }
}

/*
 * Evaluates a NumericExpression for a server player by giving it a Resolver that maps variable
 * names and function lookups to live state. That state covers player stats, the event amounts
 * passed in, an optional living target, talent records in PlayerTalents, PlayerMotionTracker data,
 * attributes, nearby entity counts and inventory counts. evaluate builds the resolver and hands it
 * to the expression; resolver can also be built alone and used directly. Unknown names, keys that
 * give no id, missing targets and missing talents all resolve to 0, so an expression keeps
 * evaluating instead of failing.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.EntityRelation;
import com.belmeza.talenteditor.domain.NearbyEntityQuery;
import com.belmeza.talenteditor.domain.NumericExpression;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.player.PlayerTalents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Binds expressions to authoritative player and entity state. */
public final class NumericExpressionRuntime {
    private NumericExpressionRuntime() {
    }

    /**
     * Builds a fresh resolver on each call, so every variable reads state at the moment the
     * expression asks for it.
     */
    public static double evaluate(NumericExpression expression, ServerPlayer owner,
            Entity expressionTarget, double eventAmount, double currentDamage,
            ResourceLocation talentId) {
        return expression.evaluate(resolver(owner, expressionTarget, eventAmount,
                currentDamage, talentId));
    }

    public static NumericExpression.Resolver resolver(ServerPlayer owner,
            Entity expressionTarget, double eventAmount, double currentDamage,
            ResourceLocation talentId) {
        // A target that is not a LivingEntity counts as absent, and every target_* variable or
        // lookup then returns 0.
        LivingEntity target = expressionTarget instanceof LivingEntity living
                ? living : null;
        return new NumericExpression.Resolver() {
            @Override
            public double variable(String name) {
                // A name not listed here returns 0, so a misspelled variable gives 0 rather than
                // an error.
                return switch (name) {
                    case "level" -> owner.f_36078_;
                    case "experience_progress" -> owner.f_36080_;
                    case "health" -> owner.m_21223_();
                    case "max_health" -> owner.m_21233_();
                    // Guarded against a non-positive maximum; 10 of 20 gives 0.5, a fraction and
                    // not a percentage.
                    case "health_percent" -> owner.m_21233_() <= 0 ? 0
                            : owner.m_21223_() / owner.m_21233_();
                    case "hunger" -> owner.m_36324_().m_38702_();
                    // The m_38702_ value divided by 20, e.g. 15 gives 0.75.
                    case "hunger_percent" -> owner.m_36324_().m_38702_() / 20D;
                    case "saturation" -> owner.m_36324_().m_38722_();
                    case "current_damage" -> currentDamage;
                    case "event_amount" -> eventAmount;
                    case "distance_to_target" -> target == null ? 0
                            : owner.m_20270_(target);
                    case "target_health" -> target == null ? 0
                            : target.m_21223_();
                    case "target_max_health" -> target == null ? 0
                            : target.m_21233_();
                    // Same division and zero guard as health_percent, applied to the target, e.g.
                    // 5 of 20 gives 0.25.
                    case "target_health_percent" -> target == null
                            || target.m_21233_() <= 0 ? 0
                            : target.m_21223_() / target.m_21233_();
                    case "online_players" -> owner.f_8924_.m_7416_();
                    case "owned_count" -> PlayerTalents.owned(owner).size();
                    case "world_time" -> owner.m_284548_().m_46467_();
                    case "stationary_ticks" -> PlayerMotionTracker
                            .stationaryTicks(owner);
                    // Ticks divided by 20, e.g. 100 stationary ticks gives 5.0.
                    case "stationary_seconds" -> PlayerMotionTracker
                            .stationaryTicks(owner) / 20D;
                    case "movement_distance_tick" -> PlayerMotionTracker
                            .lastMovement(owner);
                    case "talent_age_ticks" -> talentAge(owner, talentId);
                    case "draws_since_acquired" -> drawsSinceAcquired(owner, talentId);
                    default -> 0;
                };
            }

            @Override
            public double lookup(String function, String key) {
                // nearby_count is handled first because its key is a NearbyEntityQuery string and
                // is not parsed as a resource location.
                if (function.equals("nearby_count")) {
                    return nearbyCount(owner, key);
                }
                // If m_135820_ gives null for the key, every remaining lookup returns 0.
                ResourceLocation id = ResourceLocation.m_135820_(key);
                if (id == null) {
                    return 0;
                }
                return switch (function) {
                    case "counter" -> PlayerTalents.counter(owner, id);
                    case "state" -> PlayerTalents.numericState(owner, id);
                    case "target_state" -> target == null ? 0
                            : EntityNumericStateService.get(target, id);
                    case "attribute" -> attribute(owner, id);
                    case "target_attribute" -> target == null ? 0
                            : attribute(target, id);
                    case "attribute_base" -> attributeBase(owner, id);
                    case "attribute_ratio_bonus" -> attributeRatioBonus(owner, id);
                    case "category_count" -> categoryCount(owner, id);
                    case "rarity_count" -> rarityCount(owner, id);
                    case "ever_category_count" -> historyCategoryCount(owner, id);
                    case "ever_rarity_count" -> historyRarityCount(owner, id);
                    // has_talent and has_ever_talent give 1 or 0, so they can act as flags in
                    // arithmetic.
                    case "has_talent" -> PlayerTalents.owned(owner).contains(id) ? 1 : 0;
                    case "has_ever_talent" -> PlayerTalents.hasEverAcquired(owner, id)
                            ? 1 : 0;
                    // has_item gives the matching item count, not 1 or 0.
                    case "has_item" -> countItem(owner, id);
                    default -> 0;
                };
            }

            @Override
            public double random() {
                // Uses the owner's m_217043_ random source through m_188500_.
                return owner.m_217043_().m_188500_();
            }
        };
    }

    /**
     * Returns 0 for a null talent or a negative acquired tick; otherwise it is lifecycle ticks
     * minus the acquired tick, floored at 0, e.g. 500 - 320 = 180.
     */
    private static double talentAge(ServerPlayer player, ResourceLocation talent) {
        if (talent == null) {
            return 0;
        }
        long acquired = PlayerTalents.acquiredTick(player, talent);
        return acquired < 0 ? 0 : Math.max(
                0, PlayerTalents.counterLifecycleTicks(player) - acquired);
    }

    /**
     * Works like talentAge but counts draw selections, e.g. 7 selections with acquisition at draw
     * 4 gives 3.
     */
    private static double drawsSinceAcquired(ServerPlayer player,
            ResourceLocation talent) {
        if (talent == null) {
            return 0;
        }
        long acquired = PlayerTalents.acquiredDraw(player, talent);
        return acquired < 0 ? 0 : Math.max(
                0, PlayerTalents.drawSelections(player) - acquired);
    }

    /**
     * Returns 0 when the attribute is not registered or the entity has no m_21051_ instance for
     * it, instead of calling m_21133_.
     */
    private static double attribute(LivingEntity entity, ResourceLocation id) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
        return attribute == null || entity.m_21051_(attribute) == null
                ? 0 : entity.m_21133_(attribute);
    }

    private static double attributeBase(LivingEntity entity, ResourceLocation id) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
        AttributeInstance instance = attribute == null ? null : entity.m_21051_(attribute);
        return instance == null ? 0 : instance.m_22115_();
    }

    /**
     * Current value over base minus 1, e.g. base 4 and current 6 gives 0.5; a base within 1e-12 of
     * zero gives 0 so the division never blows up.
     */
    private static double attributeRatioBonus(LivingEntity entity, ResourceLocation id) {
        double base = attributeBase(entity, id);
        return Math.abs(base) < 1.0e-12D ? 0
                : attribute(entity, id) / base - 1.0D;
    }

    /**
     * Ids missing from the active snapshot are dropped; the rest count only if enabled, available
     * and tagged with the category.
     */
    private static long categoryCount(ServerPlayer player, ResourceLocation category) {
        return PlayerTalents.categorySources(player).stream()
                .map(TalentEditorMod.SNAPSHOTS.active().talents()::get)
                .filter(java.util.Objects::nonNull)
                .filter(talent -> talent.enabled() && talent.available()
                        && talent.categories().contains(category))
                .count();
    }

    /**
     * Same filters as categoryCount, but matching the rarity instead of a category.
     */
    private static long rarityCount(ServerPlayer player, ResourceLocation rarity) {
        return PlayerTalents.categorySources(player).stream()
                .map(TalentEditorMod.SNAPSHOTS.active().talents()::get)
                .filter(java.util.Objects::nonNull)
                .filter(talent -> talent.enabled() && talent.available()
                        && talent.rarity().equals(rarity)).count();
    }

    /**
     * History counts do not check enabled or available, so talents that are now disabled still
     * count as long as the active snapshot knows them.
     */
    private static long historyCategoryCount(ServerPlayer player,
            ResourceLocation category) {
        return PlayerTalents.talentHistory(player).stream()
                .map(TalentEditorMod.SNAPSHOTS.active().talents()::get)
                .filter(java.util.Objects::nonNull)
                .filter(talent -> talent.categories().contains(category)).count();
    }

    private static long historyRarityCount(ServerPlayer player,
            ResourceLocation rarity) {
        return PlayerTalents.talentHistory(player).stream()
                .map(TalentEditorMod.SNAPSHOTS.active().talents()::get)
                .filter(java.util.Objects::nonNull)
                .filter(talent -> talent.rarity().equals(rarity)).count();
    }

    /**
     * A query that NearbyEntityQuery.parse rejects with IllegalArgumentException counts as 0. The
     * 4096 cap is applied to the list m_6443_ returns, so it limits the reported number and not
     * the search.
     */
    private static long nearbyCount(ServerPlayer owner, String source) {
        NearbyEntityQuery query;
        try {
            query = NearbyEntityQuery.parse(source);
        } catch (IllegalArgumentException exception) {
            return 0;
        }
        return owner.m_284548_().m_6443_(LivingEntity.class,
                        owner.m_20191_().m_82400_(query.radius()),
                        entity -> nearbyMatches(owner, entity, query))
                .stream()
                .limit(4096L)
                .count();
    }

    private static boolean nearbyMatches(ServerPlayer owner, LivingEntity entity,
            NearbyEntityQuery query) {
        // The owner is skipped unless the query sets includeSelf.
        if (entity == owner && !query.includeSelf()) {
            return false;
        }
        // && binds tighter than ||, so each line pair is one rejection: not m_6084_, a non-player
        // when PLAYER is asked, a non-ally for ALLY, or an ally for ENEMY.
        if (!entity.m_6084_()
                || query.kind() == NearbyEntityQuery.Kind.PLAYER
                && !(entity instanceof Player)
                || query.relation() == EntityRelation.ALLY
                && !owner.m_7307_(entity)
                || query.relation() == EntityRelation.ENEMY
                && owner.m_7307_(entity)) {
            return false;
        }
        // The registry key is compared only when the query names a type; otherwise any type
        // passes.
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES
                .getKey(entity.m_6095_());
        if (query.type().isPresent()
                && !query.type().orElseThrow().equals(type)) {
            return false;
        }
        // With no tag in the query every entity passes; otherwise one of the type's tags must have
        // an f_203868_ equal to the query tag.
        return query.tag().isEmpty() || entity.m_6095_().m_204041_().m_203616_()
                .anyMatch(tag -> tag.f_203868_()
                        .equals(query.tag().orElseThrow()));
    }

    /**
     * Skips m_41619_ stacks and identifies each stack by its ConfiguredItem definition id when it
     * has one, else by its registry key. A configured item is therefore counted only under its
     * definition id and not under its base item id.
     */
    private static int countItem(ServerPlayer player, ResourceLocation id) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) {
                ResourceLocation actual = ConfiguredItem.definitionId(stack)
                        .orElseGet(() -> ForgeRegistries.ITEMS
                                .getKey(stack.m_41720_()));
                if (id.equals(actual)) {
                    count += stack.m_41613_();
                }
            }
        }
        return count;
    }
}

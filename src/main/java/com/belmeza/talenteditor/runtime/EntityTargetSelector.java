/*
 * Turns an EntitySelectorSpec into an immutable list of living entities for a talent owner. Every
 * target except NEARBY picks a single candidate (the owner, the event entity or the damage
 * source's m_7639_ entity) and returns it alone only if it is a LivingEntity passing m_6084_.
 * NEARBY searches the owner's level in the owner's m_20191_ box grown by the spec radius and keeps
 * other entities whose relation matches. It then shuffles or sorts them and cuts the list to the
 * spec limit.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.EntityOrder;
import com.belmeza.talenteditor.domain.EntityRelation;
import com.belmeza.talenteditor.domain.EntitySelectorSpec;
import com.belmeza.talenteditor.domain.LivingEntityTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Runtime-only entity selector. */
public final class EntityTargetSelector {
    /**
     * Holds no state; everything goes through the static methods.
     */
    private EntityTargetSelector() {
    }

    public static List<LivingEntity> select(EntitySelectorSpec selector,
            ServerPlayer owner, Entity eventEntity, DamageSource damageSource) {
        if (selector.target() != LivingEntityTarget.NEARBY) {
            Entity entity = switch (selector.target()) {
                case SELF -> owner;
                case EVENT_ENTITY -> eventEntity;
                case DAMAGE_SOURCE -> damageSource == null ? null : damageSource.m_7639_();
                // The guard above means this arm never runs, but a switch expression over the enum
                // has to name every constant to compile.
                case NEARBY -> null;
            };
            // A null candidate fails the instanceof test, so a missing event entity or damage
            // source gives an empty list.
            return entity instanceof LivingEntity living && living.m_6084_()
                    ? List.of(living) : List.of();
        }
        ArrayList<LivingEntity> values = new ArrayList<>(owner.m_284548_().m_6443_(
                LivingEntity.class,
                owner.m_20191_().m_82400_(selector.radius()),
                entity -> entity != owner && entity.m_6084_() && relationMatches(
                        selector.relation(), owner, entity)));
        if (selector.order() == EntityOrder.RANDOM) {
            // The shuffle is seeded from the owner's m_217043_ source, so the order comes from
            // that source rather than from a fresh unseeded Random.
            Collections.shuffle(values, new Random(owner.m_217043_().m_188505_()));
        } else {
            Comparator<LivingEntity> comparator = Comparator.comparingDouble(
                    owner::m_20280_);
            if (selector.order() == EntityOrder.FARTHEST) {
                comparator = comparator.reversed();
            }
            // Ties in m_20280_ are broken by UUID string, so entities at equal distance keep a
            // stable order between calls.
            values.sort(comparator.thenComparing(entity -> entity.m_20148_().toString()));
        }
        if (values.size() > selector.limit()) {
            // With limit 3 and five candidates, indices 3 and 4 are cleared and the first three
            // stay; a limit of 0 clears the whole list.
            values.subList(selector.limit(), values.size()).clear();
        }
        return List.copyOf(values);
    }

    /**
     * ENEMY matches anything for which m_7307_ is false, so it also matches entities with no
     * relation to the owner.
     */
    private static boolean relationMatches(EntityRelation relation, ServerPlayer owner,
            LivingEntity entity) {
        return switch (relation) {
            case ANY -> true;
            case ALLY -> owner.m_7307_(entity);
            case ENEMY -> !owner.m_7307_(entity);
        };
    }
}

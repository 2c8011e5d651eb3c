/*
 * Decides whether a compiled action, or a pair of compiled gate conditions, currently applies to a
 * server player. A gate passes when its enabled-when condition, if present, holds and its
 * disabled-when condition, if present, does not, and an ungated action always passes. The
 * player-facing overloads build a condition context and a numeric resolver for the talent, adding
 * the event entity, amount and damage when there is an event, and then delegate to the
 * context-based check.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.CompiledCondition;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.NumericExpression;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** Minecraft-facing gate for conditional actions. */
public final class ActionConditionRuntime {
    private ActionConditionRuntime() {}

    /**
     * Evaluates with no event entity and with zero event amount and current damage.
     */
    public static boolean active(CompiledAction action, ServerPlayer owner, ResourceLocation talentId) {
        return active(action, owner, null, 0d, 0d, talentId);
    }

    public static boolean active(CompiledAction action, ServerPlayer owner, Entity eventEntity, double eventAmount, double currentDamage, ResourceLocation talentId) {
        // Checking for gates first lets ungated actions skip building the context and resolver.
        if (!hasConditions(action)) return true;
        // Without an event entity the plain owner context is used; otherwise an event context
        // carrying that entity is built.
        ConditionEvaluator.Context context = eventEntity == null ? ConditionEvaluator.context(owner) : ConditionEvaluator.eventContext(owner, eventEntity, null, ItemStack.f_41583_, null, null);
        NumericExpression.Resolver resolver = NumericExpressionRuntime.resolver(owner, eventEntity, eventAmount, currentDamage, talentId);
        return active(action, context, resolver);
    }

    public static boolean active(CompiledAction action, ConditionEvaluator.Context context, NumericExpression.Resolver resolver) {
        // Actions that are not conditional carry no gates and always pass.
        if (!(action instanceof ConditionalAction conditional)) return true;
        // For example, enabled-when true and disabled-when true gives false; an absent gate counts
        // as passing.
        return conditional.enabledWhen().map(condition -> ConditionEvaluator.test(condition, context, resolver)).orElse(true)
                && conditional.disabledWhen().map(condition -> !ConditionEvaluator.test(condition, context, resolver)).orElse(true);
    }

    /** Returns whether the supplied compiled gates are satisfied for {@code owner}. */
    public static boolean active(CompiledCondition enabledWhen, CompiledCondition disabledWhen, ServerPlayer owner, ResourceLocation talentId) {
        // A null gate means no gate, so with both null this returns true without building a
        // context.
        if (enabledWhen == null && disabledWhen == null) return true;
        ConditionEvaluator.Context context = ConditionEvaluator.context(owner);
        NumericExpression.Resolver resolver = NumericExpressionRuntime.resolver(owner, null, 0d, 0d, talentId);
        return (enabledWhen == null || ConditionEvaluator.test(enabledWhen, context, resolver))
                && (disabledWhen == null || !ConditionEvaluator.test(disabledWhen, context, resolver));
    }

    /**
     * True only for a conditional action with at least one gate present.
     */
    static boolean hasConditions(CompiledAction action) {
        return action instanceof ConditionalAction gate && (gate.enabledWhen().isPresent() || gate.disabledWhen().isPresent());
    }

}

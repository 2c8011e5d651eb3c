/*
 * Holds one compiled trigger: its id, the event id it belongs to, priority, a base chance with at
 * most one per-point chance source, distance interval, cooldown, activation limit, a condition
 * tree, the actions, a failure policy and failure actions. The canonical constructor checks every
 * bound and copies both lists. The three shorter constructors fill in defaults and delegate to it,
 * so every path goes through the same checks.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record CompiledTrigger(
    String id,
    ResourceLocation event,
    int priority,
    double chance,
    Optional<ResourceLocation> chanceAttribute,
    Optional<ResourceLocation> chanceCounter,
    Optional<ResourceLocation> chanceCategory,
    double chancePerPoint,
    double distanceInterval,
    int cooldownTicks,
    int activationLimit,
    CompiledCondition condition,
    List<CompiledAction> actions,
    ActionFailurePolicy actionFailurePolicy,
    List<CompiledAction> failureActions
) {
    public CompiledTrigger {
        // Null, empty and whitespace-only ids are rejected.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        event = Objects.requireNonNull(event, "event");
        // chance is a probability in 0..1 inclusive; isFinite rejects NaN first, because both
        // range comparisons would be false for NaN.
        if (!Double.isFinite(chance) || chance < 0.0D || chance > 1.0D) {
            throw new IllegalArgumentException("chance must be finite and in range 0..1");
        }
        chanceAttribute = Objects.requireNonNull(chanceAttribute, "chanceAttribute");
        chanceCounter = Objects.requireNonNull(chanceCounter, "chanceCounter");
        chanceCategory = Objects.requireNonNull(chanceCategory, "chanceCategory");
        // Each present source adds 1 to a count, and a count above 1 is rejected; an attribute and
        // a counter together give 2 and fail.
        if ((chanceAttribute.isPresent() ? 1 : 0)
            + (chanceCounter.isPresent() ? 1 : 0)
            + (chanceCategory.isPresent() ? 1 : 0) > 1) {
            throw new IllegalArgumentException("chance sources are mutually exclusive");
        }
        // chancePerPoint ranges over -1..1, so a source can lower the chance as well as raise it.
        if (!Double.isFinite(chancePerPoint) || chancePerPoint < -1.0D || chancePerPoint > 1.0D) {
            throw new IllegalArgumentException("chancePerPoint must be finite and in range -1..1");
        }
        // With no source present, 0.0 is the only chancePerPoint accepted; 0.05 with all three
        // sources empty fails.
        if (chanceAttribute.isEmpty() && chanceCounter.isEmpty()
            && chanceCategory.isEmpty() && chancePerPoint != 0.0D) {
            throw new IllegalArgumentException("chancePerPoint requires a chance source");
        }
        // distanceInterval has a floor of 0.01, so it is never zero; the shorter constructors pass
        // 1.0.
        if (!Double.isFinite(distanceInterval)
            || distanceInterval < 0.01D || distanceInterval > 1_000_000.0D) {
            throw new IllegalArgumentException("distanceInterval must be in range 0.01..1000000");
        }
        // 24 * 60 * 60 * 20 evaluates to 1,728,000, one day at 20 ticks per second, which matches
        // the limit in the message.
        if (cooldownTicks < 0 || cooldownTicks > 24 * 60 * 60 * 20) {
            throw new IllegalArgumentException("cooldownTicks must be in range 0..1728000");
        }
        // 0 is allowed and is the value every shorter constructor passes.
        if (activationLimit < 0 || activationLimit > 1_000_000) {
            throw new IllegalArgumentException("activationLimit must be in range 0..1000000");
        }
        condition = Objects.requireNonNull(condition, "condition");
        // List.copyOf gives unmodifiable copies of both action lists and throws on a null list or
        // element; empty lists are allowed.
        actions = List.copyOf(actions);
        actionFailurePolicy = Objects.requireNonNull(actionFailurePolicy, "actionFailurePolicy");
        failureActions = List.copyOf(failureActions);
    }

    /**
     * Keeps the given chance and cooldown. It uses no chance source, chancePerPoint 0,
     * distanceInterval 1.0, activation limit 0, the CONTINUE policy and no failure actions.
     */
    public CompiledTrigger(
        String id,
        ResourceLocation event,
        int priority,
        double chance,
        int cooldownTicks,
        CompiledCondition condition,
        List<CompiledAction> actions
    ) {
        this(
            id, event, priority, chance, Optional.empty(), Optional.empty(), Optional.empty(),
            0.0D, 1.0D, cooldownTicks, 0, condition, actions, ActionFailurePolicy.CONTINUE, List.of()
        );
    }

    /**
     * Same defaults as the constructor above, plus chance 1.0 and cooldown 0.
     */
    public CompiledTrigger(
        String id,
        ResourceLocation event,
        int priority,
        CompiledCondition condition,
        List<CompiledAction> actions
    ) {
        this(
            id, event, priority, 1.0D, Optional.empty(), Optional.empty(), Optional.empty(),
            0.0D, 1.0D, 0, 0, condition, actions, ActionFailurePolicy.CONTINUE, List.of()
        );
    }

    /**
     * Takes every field except failure handling, which defaults to CONTINUE with no failure
     * actions.
     */
    public CompiledTrigger(
        String id,
        ResourceLocation event,
        int priority,
        double chance,
        Optional<ResourceLocation> chanceAttribute,
        Optional<ResourceLocation> chanceCounter,
        Optional<ResourceLocation> chanceCategory,
        double chancePerPoint,
        double distanceInterval,
        int cooldownTicks,
        int activationLimit,
        CompiledCondition condition,
        List<CompiledAction> actions
    ) {
        this(
            id, event, priority, chance, chanceAttribute, chanceCounter, chanceCategory,
            chancePerPoint, distanceInterval, cooldownTicks, activationLimit, condition,
            actions, ActionFailurePolicy.CONTINUE, List.of()
        );
    }
}

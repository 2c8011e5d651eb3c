/*
 * Records one evaluation of a talent trigger for a player: the event and talent, the outcome
 * reached, the chance used, and per-action results tagged with the primary or failure branch. The
 * compact constructor rejects null fields and inconsistent totals, and it stores the action list
 * as an immutable copy capped at MAX_ACTION_RESULTS entries.
 */
package com.belmeza.talenteditor.runtime;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record TriggerTraceEntry(
        long sequence,
        long playerTick,
        String playerName,
        ResourceLocation event,
        ResourceLocation talent,
        String trigger,
        Outcome outcome,
        double effectiveChance,
        int appliedActions,
        int attemptedActions,
        List<ActionResult> actionResults
) {
    /**
     * Upper bound on retained action results; a longer list makes construction throw rather than
     * be truncated.
     */
    public static final int MAX_ACTION_RESULTS = 64;

    public TriggerTraceEntry {
        playerName = Objects.requireNonNull(playerName, "playerName");
        event = Objects.requireNonNull(event, "event");
        talent = Objects.requireNonNull(talent, "talent");
        trigger = Objects.requireNonNull(trigger, "trigger");
        outcome = Objects.requireNonNull(outcome, "outcome");
        // Requires 0 <= appliedActions <= attemptedActions: applied 3 with attempted 2 throws,
        // while 0 and 0 passes.
        if (appliedActions < 0 || attemptedActions < appliedActions) {
            throw new IllegalArgumentException("Invalid action totals");
        }
        // Copying before the size check means later edits to the caller's list cannot change this
        // entry; List.copyOf also throws on a null list or null elements.
        actionResults = List.copyOf(actionResults);
        if (actionResults.size() > MAX_ACTION_RESULTS) {
            throw new IllegalArgumentException("Too many retained action results");
        }
    }

    public enum Outcome {
        CONDITION_MISS,
        ACTIVATION_LIMIT,
        COOLDOWN,
        CHANCE_MISS,
        NO_ACTION_APPLIED,
        ACTIVATED
    }

    /**
     * index must be zero or more, and branch and type must be non-null.
     */
    public record ActionResult(Branch branch, int index, ResourceLocation type, boolean applied) {
        public ActionResult {
            branch = Objects.requireNonNull(branch, "branch");
            if (index < 0) {
                throw new IllegalArgumentException("index must not be negative");
            }
            type = Objects.requireNonNull(type, "type");
        }
    }

    public enum Branch {
        PRIMARY,
        FAILURE
    }
}

/*
 * Runs a primary list of compiled actions and, if any of them fails, a fallback list, counting how
 * many actions were applied and attempted and optionally recording a bounded trace. An
 * applicability predicate skips actions without counting them, and the executor predicate's return
 * value marks an action as applied. The failure policy decides whether the first failed action
 * ends its list early, and the returned Result reports the counts, whether the primary list
 * failed, and the trace.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.ActionFailurePolicy;
import com.belmeza.talenteditor.domain.CompiledAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Pure primary/fallback execution policy. */
public final class ActionChainEngine {
    private ActionChainEngine() {}

    /**
     * Treats every action as applicable, so only the executor decides each outcome.
     */
    public static Result execute(List<CompiledAction> primary, List<CompiledAction> failure, ActionFailurePolicy policy, Predicate<CompiledAction> executor, boolean retainTrace) {
        return execute(primary, failure, policy, action -> true, executor, retainTrace);
    }

    public static Result execute(List<CompiledAction> primary, List<CompiledAction> failure, ActionFailurePolicy policy, Predicate<CompiledAction> applicable, Predicate<CompiledAction> executor, boolean retainTrace) {
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(applicable, "applicable");
        Objects.requireNonNull(executor, "executor");
        // A null list means tracing is off; retain then records nothing and the result gets an
        // empty list.
        ArrayList<TriggerTraceEntry.ActionResult> results = retainTrace ? new ArrayList<>() : null;
        int applied = 0;
        int attempted = 0;
        boolean primaryFailed = false;
        // index is the position in the full list, so trace indices match the declared order even
        // when inapplicable actions are skipped.
        for (int index = 0; index < primary.size(); index++) {
            CompiledAction action = primary.get(index);
            if (!applicable.test(action)) continue;
            boolean actionApplied = executor.test(action);
            attempted++;
            retain(results, TriggerTraceEntry.Branch.PRIMARY, index, action, actionApplied);
            if (actionApplied) {
                applied++;
            } else {
                // With STOP, for primary [A, B, C] where B fails, C never runs; under another
                // policy C still runs, and in both cases the fallback list runs afterwards.
                primaryFailed = true;
                if (policy == ActionFailurePolicy.STOP) break;
            }
        }
        // The fallback runs only if an applicable primary action failed; skipped actions never
        // trigger it.
        if (primaryFailed) {
            for (int index = 0; index < failure.size(); index++) {
                CompiledAction action = failure.get(index);
                if (!applicable.test(action)) continue;
                boolean actionApplied = executor.test(action);
                attempted++;
                retain(results, TriggerTraceEntry.Branch.FAILURE, index, action, actionApplied);
                // A failed fallback action starts nothing further; under STOP it just ends this
                // loop.
                if (actionApplied) applied++;
                else if (policy == ActionFailurePolicy.STOP) break;
            }
        }
        return new Result(applied, attempted, primaryFailed, results == null ? List.of() : List.copyOf(results));
    }

    private static void retain(List<TriggerTraceEntry.ActionResult> results, TriggerTraceEntry.Branch branch, int index, CompiledAction action, boolean applied) {
        // The trace keeps at most 64 entries; later actions still run and are counted, but their
        // entries are dropped.
        if (results == null || results.size() >= 64) return;
        results.add(new TriggerTraceEntry.ActionResult(branch, index, action.type(), applied));
    }

    public record Result(int appliedActions, int attemptedActions, boolean primaryFailed, List<TriggerTraceEntry.ActionResult> actionResults) {
        public Result {
            // Copying leaves the result holding an unmodifiable trace list, whatever list the
            // caller passed.
            actionResults = List.copyOf(actionResults);
        }

        /** A trigger activation is successful only when at least one declared action was actually applied. */
        public boolean activated() {
            return appliedActions > 0;
        }

    }
}

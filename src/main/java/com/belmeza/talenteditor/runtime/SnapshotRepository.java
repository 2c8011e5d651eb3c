/*
 * Holds the active runtime snapshot and the latest validation report in atomic references, so
 * readers call active() and lastReport() without locking. apply is synchronized, so concurrent
 * activations are handled one at a time, and readers see either the old snapshot or the fully
 * built next one.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.compile.CompilationResult;
import com.belmeza.talenteditor.validation.ValidationReport;

import java.util.concurrent.atomic.AtomicReference;

public final class SnapshotRepository {
    private final AtomicReference<RuntimeSnapshot> active =
            new AtomicReference<>(RuntimeSnapshot.empty());
    private final AtomicReference<ValidationReport> lastReport =
            new AtomicReference<>(ValidationReport.empty());

    public RuntimeSnapshot active() {
        return active.get();
    }

    public ValidationReport lastReport() {
        return lastReport.get();
    }

    /**
     * The report is recorded even when activation is refused. Errors or a missing candidate give
     * (false, false, current revision). An unchanged content hash gives (true, false, current
     * revision). Otherwise the revision increases by one; for example, current revision 3 with a
     * new hash activates revision 4.
     */
    public synchronized ActivationOutcome apply(CompilationResult result) {
        lastReport.set(result.report());
        RuntimeSnapshot current = active.get();
        if (result.report().hasErrors() || result.candidate().isEmpty()) {
            return new ActivationOutcome(false, false, current.revision(), current.contentHash());
        }
        RuntimeSnapshot candidate = result.candidate().orElseThrow();
        if (candidate.contentHash().equals(current.contentHash())) {
            return new ActivationOutcome(true, false, current.revision(), current.contentHash());
        }
        RuntimeSnapshot next = candidate.withRevision(current.revision() + 1L);
        active.set(next);
        return new ActivationOutcome(true, true, next.revision(), next.contentHash());
    }
}

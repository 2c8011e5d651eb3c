/*
 * Outcome of a compilation: an optional runtime snapshot together with the validation report
 * behind it.
 */
package com.belmeza.talenteditor.compile;

import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import com.belmeza.talenteditor.validation.ValidationReport;

import java.util.Optional;

public record CompilationResult(Optional<RuntimeSnapshot> candidate, ValidationReport report) {
    public CompilationResult {
        // A null candidate is turned into an empty Optional, so callers can always call methods on
        // it.
        candidate = candidate == null ? Optional.empty() : candidate;
    }

    /**
     * Gives a result with the report but no snapshot.
     */
    public static CompilationResult rejected(ValidationReport report) {
        return new CompilationResult(Optional.empty(), report);
    }
}

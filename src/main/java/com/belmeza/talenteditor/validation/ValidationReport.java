package com.belmeza.talenteditor.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The issues of one load, compile or submission, in the order they were recorded.
 */
public record ValidationReport(List<ValidationIssue> issues) {
    private static final ValidationReport EMPTY = new ValidationReport(List.of());

    public ValidationReport {
        // Stored as an immutable copy, so later changes to the caller's list do not reach the
        // report.
        issues = List.copyOf(issues);
    }

    public static ValidationReport empty() {
        return EMPTY;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasErrors() {
        return issues.stream().anyMatch(issue -> issue.severity() == ValidationSeverity.ERROR);
    }

    public long errorCount() {
        return issues.stream().filter(issue -> issue.severity() == ValidationSeverity.ERROR).count();
    }

    /**
     * Collects issues in call order; build may be called more than once.
     */
    public static final class Builder {
        private final ArrayList<ValidationIssue> issues = new ArrayList<>();

        public Builder add(ValidationIssue issue) {
            issues.add(issue);
            return this;
        }

        public Builder addAll(ValidationReport report) {
            issues.addAll(report.issues());
            return this;
        }

        public Builder error(String code, String source, String path, String message) {
            return add(new ValidationIssue(ValidationSeverity.ERROR, code, source, path, message));
        }

        public Builder warning(String code, String source, String path, String message) {
            return add(new ValidationIssue(ValidationSeverity.WARNING, code, source, path, message));
        }

        public ValidationReport build() {
            return new ValidationReport(issues);
        }
    }
}

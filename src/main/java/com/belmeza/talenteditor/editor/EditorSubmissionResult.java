/*
 * Editor submission outcome: accept, commit and conflict flags, active revision and hash, plus the
 * validation report.
 */
package com.belmeza.talenteditor.editor;

import com.belmeza.talenteditor.validation.ValidationReport;

public record EditorSubmissionResult(
        boolean accepted,
        boolean committed,
        boolean conflict,
        long activeRevision,
        String activeHash,
        ValidationReport report) {
}

/*
 * Lists each outcome a definition deletion can report, including every rejection cause.
 */
package com.belmeza.talenteditor.editor;

public enum DefinitionDeletionStatus {
    DELETED,
    BLOCKED_REFERENCES,
    NOT_GENERATED,
    NOT_FOUND,
    REVISION_CONFLICT,
    PERMISSION_DENIED,
    INVALID_KIND,
    VALIDATION_FAILED,
    IO_FAILED,
    RELOAD_FAILED
}

/*
 * Immutable outcome of an undo request: a status, the transaction id and active revision, and an
 * optional undo plan, file change and rollback definition set. The compact constructor turns null
 * optionals into empty ones, and rejected builds a result with all three left empty.
 */
package com.belmeza.talenteditor.editor;

import com.belmeza.talenteditor.compile.RawDefinitionSet;

import java.util.Optional;
import java.util.UUID;

public record DefinitionUndoResult(
        DefinitionUndoStatus status,
        UUID transactionId,
        long activeRevision,
        Optional<EditorPackStorage.UndoPlan> plan,
        Optional<EditorPackStorage.UndoFileChange> fileChange,
        Optional<RawDefinitionSet> rollbackDefinitions) {
    public DefinitionUndoResult {
        plan = plan == null ? Optional.empty() : plan;
        fileChange = fileChange == null ? Optional.empty() : fileChange;
        rollbackDefinitions = rollbackDefinitions == null ? Optional.empty() : rollbackDefinitions;
    }

    public boolean undone() { return status == DefinitionUndoStatus.UNDONE; }

    public static DefinitionUndoResult rejected(
            DefinitionUndoStatus status,
            UUID transactionId,
            long activeRevision) {
        return new DefinitionUndoResult(status, transactionId, activeRevision,
                Optional.empty(), Optional.empty(), Optional.empty());
    }
}

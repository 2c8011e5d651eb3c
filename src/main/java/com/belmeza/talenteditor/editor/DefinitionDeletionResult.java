/*
 * Describes the outcome of deleting one definition: its status, kind, id, the active revision
 * afterwards, and any references that blocked it. A successful deletion also carries the recovered
 * file data and the raw set from before the deletion, which are the inputs a later rollback needs.
 */
package com.belmeza.talenteditor.editor;

import com.belmeza.talenteditor.compile.RawDefinitionSet;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.DefinitionReference;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record DefinitionDeletionResult(
        DefinitionDeletionStatus status,
        DefinitionKind kind,
        ResourceLocation id,
        long activeRevision,
        List<DefinitionReference> blockingReferences,
        Optional<EditorPackStorage.RecoveredDefinition> recovered,
        Optional<RawDefinitionSet> rollbackDefinitions) {

    /**
     * References are copied into an unmodifiable list; null optionals become empty, so readers
     * never need null checks.
     */
    public DefinitionDeletionResult {
        blockingReferences = List.copyOf(blockingReferences);
        recovered = recovered == null ? Optional.empty() : recovered;
        rollbackDefinitions = rollbackDefinitions == null ? Optional.empty() : rollbackDefinitions;
    }

    public boolean deleted() {
        return status == DefinitionDeletionStatus.DELETED;
    }

    /**
     * Builds a rejection that has no recovery data, so such a result can never be rolled back.
     */
    public static DefinitionDeletionResult rejected(
            DefinitionDeletionStatus status,
            DefinitionKind kind,
            ResourceLocation id,
            long activeRevision,
            List<DefinitionReference> references) {
        return new DefinitionDeletionResult(status, kind, id, activeRevision, references,
                Optional.empty(), Optional.empty());
    }
}

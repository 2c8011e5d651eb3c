/*
 * Listing entry for one editor transaction: the operation, the definition kind and id, its
 * timestamp and state, and whether undo is offered.
 */
package com.belmeza.talenteditor.editor;

import com.belmeza.talenteditor.domain.DefinitionKind;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record EditorTransactionSummary(
        UUID transactionId,
        EditorTransactionOperation operation,
        DefinitionKind kind,
        ResourceLocation definitionId,
        long timestamp,
        EditorTransactionState state,
        boolean canUndo) {
}

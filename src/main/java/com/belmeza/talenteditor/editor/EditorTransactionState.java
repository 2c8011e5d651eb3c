/*
 * Lifecycle state recorded for an editor transaction.
 */
package com.belmeza.talenteditor.editor;

public enum EditorTransactionState {
    COMMITTED,
    UNDONE,
    ROLLED_BACK
}

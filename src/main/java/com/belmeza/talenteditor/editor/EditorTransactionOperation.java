/*
 * Kind of change an editor transaction made to a definition.
 */
package com.belmeza.talenteditor.editor;

public enum EditorTransactionOperation {
    CREATE,
    UPDATE,
    DELETE
}

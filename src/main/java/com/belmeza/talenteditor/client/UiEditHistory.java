/*
 * Holds the current UiDocument with bounded undo and redo stacks of earlier snapshots, and offers
 * snap for grid alignment.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.UiDocument;

import java.util.ArrayDeque;

final class UiEditHistory
{
    private UiDocument value;
    private final ArrayDeque<UiDocument> undo = new ArrayDeque<>();
    private final ArrayDeque<UiDocument> redo = new ArrayDeque<>();

    UiEditHistory(UiDocument value)
    {
        this.value = value;
    }

    UiDocument value()
    {
        return value;
    }

    boolean canUndo()
    {
        return !undo.isEmpty();
    }

    boolean canRedo()
    {
        return !redo.isEmpty();
    }

    void commit(UiDocument next)
    {
        // Equal documents are ignored, so a no-op edit adds no undo step; a real change drops the
        // oldest snapshot beyond 64 and clears redo.
        if (value.equals(next))
        {
            return;
        }
        undo.addLast(value);
        if (undo.size() > 64)
        {
            undo.removeFirst();
        }
        redo.clear();
        value = next;
    }

    void undo()
    {
        if (!undo.isEmpty())
        {
            redo.addLast(value);
            value = undo.removeLast();
        }
    }

    void redo()
    {
        if (!redo.isEmpty())
        {
            undo.addLast(value);
            value = redo.removeLast();
        }
    }

    /**
     * Rounds to the nearest multiple of grid: 13.6 with grid 8 gives 1.7, which rounds to 2, so
     * the result is 16.
     */
    static int snap(double value, int grid)
    {
        return (int)Math.round(value / grid) * grid;
    }
}

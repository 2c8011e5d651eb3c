/*
 * Builds fixed-size lists of rectangular layout slots, keeping the given slots up to a page
 * capacity and padding with generated ones. template calls next repeatedly, and next scans a grid
 * for a free 60×30 cell that overlaps no existing slot and names it with the lowest unused
 * "slot_N" id.
 */
package com.belmeza.talenteditor.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

final class LayoutContentSlots {
    private LayoutContentSlots() {}

    /**
     * Capacity must be 1–256 inclusive; a source longer than capacity keeps only its first
     * entries, e.g. 10 slots with capacity 4 keeps slots 0–3.
     */
    static List<LayoutDraft.SlotDraft> template(List<LayoutDraft.SlotDraft> source, int capacity) {
        if (capacity < 1 || capacity > 256)
            throw new IllegalArgumentException("Page capacity must be 1\u2013256");
        var result = new ArrayList<LayoutDraft.SlotDraft>(source.subList(0, Math.min(source.size(), capacity)));
        while (result.size() < capacity) {
            var next = next(result);
            // No free position left: start the layout over from an empty page.
            if (next.isEmpty()) result.clear(); else result.add(next.orElseThrow());
        }
        return List.copyOf(result);
    }

    static Optional<LayoutDraft.SlotDraft> next(List<LayoutDraft.SlotDraft> slots) {
        // At 256 slots no new one is offered, matching the highest capacity template accepts.
        if (slots.size() >= 256) return Optional.empty();
        var ids = new HashSet<String>();
        slots.forEach(slot -> ids.add(slot.id()));
        var suffix = 0;
        while (ids.contains("slot_" + suffix)) suffix++;
        // Cells sit on a 64×32 step, which leaves a 4-pixel horizontal and 2-pixel vertical gap
        // around each 60×30 candidate. The scan runs row by row and covers 32 columns by 64 rows
        // inside 2048×2048.
        for (var y = 0; y + 30 <= 2048; y += 32) {
            for (var x = 0; x + 60 <= 2048; x += 64) {
                var candidate = new LayoutDraft.SlotDraft("slot_" + suffix, x, y, 60, 30, 16);
                if (slots.stream().noneMatch(slot -> overlaps(slot, candidate))) return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static boolean overlaps(LayoutDraft.SlotDraft a, LayoutDraft.SlotDraft b) {
        // Strict comparisons mean rectangles that only share an edge do not overlap.
        return a.x() < b.x() + b.width() && b.x() < a.x() + a.width()
                && a.y() < b.y() + b.height() && b.y() < a.y() + a.height();
    }
}

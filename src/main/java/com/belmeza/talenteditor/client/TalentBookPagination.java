/*
 * Places talent items onto book pages: configured pages fill their slots first, each slot naming a
 * talent or taking the next unreserved item, and extra pages of fallbackCapacity slots hold the
 * rest. place returns a Placement of item indices, with -1 for empty slots, which answers lookups
 * by page and slot and finds an item's page. pageCount, pageStart and pageForIndex compute the
 * same configured-then-fallback split from capacities alone. Each static entry point validates its
 * inputs through requireInputs first.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Resolves manually configured book positions with automatic overflow. */
final class TalentBookPagination {
    private TalentBookPagination() {}

    static Placement place(List<ResourceLocation> items,
            List<TalentBookLayoutDefinition.PageDefinition> configured, int fallbackCapacity) {
        // Only the item count and fallbackCapacity are checked here; configured pages may have any
        // number of slots, including none.
        requireInputs(items.size(), List.of(), fallbackCapacity);
        Map<ResourceLocation, Integer> indices = new HashMap<>();
        for (int index = 0; index < items.size(); index++) {
            // putIfAbsent keeps the first index of a repeated item.
            indices.putIfAbsent(items.get(index), index);
        }
        Set<ResourceLocation> reserved = new HashSet<>();
        // A talent named in any configured slot is withheld from automatic filling even where that
        // slot later resolves to -1.
        configured.forEach(page -> page.slots().forEach(slot ->
                slot.talent().ifPresent(reserved::add)));

        List<Integer> automatic = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            if (!reserved.contains(items.get(index))) automatic.add(index);
        }

        List<List<Integer>> pages = new ArrayList<>();
        Set<ResourceLocation> claimed = new HashSet<>();
        int cursor = 0;
        for (TalentBookLayoutDefinition.PageDefinition page : configured) {
            List<Integer> entries = new ArrayList<>();
            for (TalentBookLayoutDefinition.SlotDefinition slot : page.slots()) {
                if (slot.talent().isPresent()) {
                    ResourceLocation talent = slot.talent().orElseThrow();
                    // Keep a valid configured position only for the first duplicate.
                    entries.add(claimed.add(talent) ? indices.getOrDefault(talent, -1) : -1);
                } else {
                    // Items A, B, C with B named in the middle slot of one three-slot page fill it
                    // as A, B, C.
                    entries.add(cursor < automatic.size() ? automatic.get(cursor++) : -1);
                }
            }
            pages.add(List.copyOf(entries));
        }
        // Adds fallback pages until every automatic item is placed, and one page even when there
        // are no items and no configured pages; unused trailing slots hold -1.
        while (cursor < automatic.size() || pages.isEmpty()) {
            List<Integer> entries = new ArrayList<>();
            for (int slot = 0; slot < fallbackCapacity; slot++) {
                entries.add(cursor < automatic.size() ? automatic.get(cursor++) : -1);
            }
            pages.add(List.copyOf(entries));
        }
        return new Placement(pages);
    }

    record Placement(List<List<Integer>> pages) {
        /**
         * Copies each page list and the outer list into unmodifiable lists, so later changes to
         * the caller's lists don't reach the Placement.
         */
        Placement {
            pages = pages.stream().map(List::copyOf).toList();
        }

        int indexAt(int page, int slot) {
            if (page < 0 || page >= pages.size()
                    || slot < 0 || slot >= pages.get(page).size()) {
                return -1;
            }
            return pages.get(page).get(slot);
        }

        /**
         * Unlike indexAt this throws for an out-of-range page; it returns -1 when the page holds
         * only empty slots.
         */
        int firstIndex(int page) {
            return pages.get(page).stream().filter(index -> index >= 0).findFirst().orElse(-1);
        }

        /**
         * Linear scan returning the first page that contains the index.
         */
        int pageFor(int itemIndex) {
            if (itemIndex < 0) return -1;
            for (int page = 0; page < pages.size(); page++) {
                if (pages.get(page).contains(itemIndex)) return page;
            }
            return -1;
        }
    }

    /** Returns the number of logical book pages, never less than one. */
    static int pageCount(int itemCount, List<Integer> configuredCapacities,
            int fallbackCapacity) {
        requireInputs(itemCount, configuredCapacities, fallbackCapacity);
        if (configuredCapacities.isEmpty()) {
            return Math.max(1, divideCeil(itemCount, fallbackCapacity));
        }
        // Items beyond the configured total overflow onto fallback pages; capacities [4, 6] with
        // 13 items and fallback 5 give 2 + ceil(3 / 5) = 3 pages.
        int configuredCapacity = configuredCapacities.stream().mapToInt(Integer::intValue).sum();
        int remaining = Math.max(0, itemCount - configuredCapacity);
        return Math.max(1, configuredCapacities.size()
                + divideCeil(remaining, fallbackCapacity));
    }

    /** Returns the first list index shown by the supplied logical page. */
    static int pageStart(int pageIndex, List<Integer> configuredCapacities,
            int fallbackCapacity) {
        requireInputs(0, configuredCapacities, fallbackCapacity);
        if (pageIndex < 0) {
            throw new IllegalArgumentException("pageIndex must not be negative");
        }
        // Pages past the configured ones each add fallbackCapacity; with capacities [4, 6] and
        // fallback 5, page 3 starts at 4 + 6 + 1 * 5 = 15.
        int configuredBefore = Math.min(pageIndex, configuredCapacities.size());
        int start = 0;
        for (int index = 0; index < configuredBefore; index++) {
            start += configuredCapacities.get(index);
        }
        if (pageIndex > configuredCapacities.size()) {
            start += (pageIndex - configuredCapacities.size()) * fallbackCapacity;
        }
        return start;
    }

    /** Maps a list index to the page consumed by the same traversal. */
    static int pageForIndex(int itemIndex, List<Integer> configuredCapacities,
            int fallbackCapacity) {
        requireInputs(0, configuredCapacities, fallbackCapacity);
        // Negative indices count as 0. With capacities [4, 6] and fallback 5, index 12 passes both
        // configured pages (start 10) and lands on 2 + 2 / 5 = page 2.
        int normalizedIndex = Math.max(0, itemIndex);
        int start = 0;
        for (int pageIndex = 0; pageIndex < configuredCapacities.size(); pageIndex++) {
            int capacity = configuredCapacities.get(pageIndex);
            if (normalizedIndex < start + capacity) return pageIndex;
            start += capacity;
        }
        return configuredCapacities.size() + (normalizedIndex - start) / fallbackCapacity;
    }

    private static int divideCeil(int value, int divisor) {
        // Rounds up, so 7 over 3 gives 3, and 0 gives 0.
        return value == 0 ? 0 : ((value + divisor - 1) / divisor);
    }

    /**
     * Rejects a negative count and any capacity below 1, which also keeps the divisions in
     * pageCount and pageForIndex from dividing by zero.
     */
    private static void requireInputs(int itemCount, List<Integer> configuredCapacities,
            int fallbackCapacity) {
        if (itemCount < 0) {
            throw new IllegalArgumentException("itemCount must not be negative");
        }
        if (fallbackCapacity < 1 || configuredCapacities.stream()
                .anyMatch(capacity -> capacity < 1)) {
            throw new IllegalArgumentException("Page capacities must be positive");
        }
    }
}

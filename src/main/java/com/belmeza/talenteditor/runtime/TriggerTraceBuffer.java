/*
 * Keeps the most recent trigger outcomes in a bounded, lock-guarded queue for inspection.
 * Recording does nothing while the buffer is disabled. When the queue is full, the oldest entry is
 * dropped and counted as overwritten, and each new entry takes the next sequence number. Readers
 * get copies: recent returns newest first, and snapshot returns the counts.
 */
package com.belmeza.talenteditor.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class TriggerTraceBuffer {
    public static final int DEFAULT_CAPACITY = 256;
    private final int capacity;
    private final ArrayDeque<TriggerTraceEntry> entries = new ArrayDeque<>();
    private volatile boolean enabled;
    /**
     * Starts at 1 and grows by one per recorded entry until clear resets it.
     */
    private long nextSequence = 1;
    private long overwritten;

    public TriggerTraceBuffer() {
        this(DEFAULT_CAPACITY);
    }

    TriggerTraceBuffer(int capacity) {
        // Capacity must be between 1 and 10 000.
        if (capacity < 1 || capacity > 10_000) {
            throw new IllegalArgumentException("Invalid trace capacity");
        }
        this.capacity = capacity;
    }

    public boolean enabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Unsynchronized fast path on the enabled flag; the synchronized
     * re-check orders recording against {@link #setEnabled(boolean)}. */
    public void record(long gameTick, String player, ResourceLocation event,
                       TriggerBinding binding, TriggerTraceEntry.Outcome outcome,
                       double effectiveChance, int appliedActions,
                       int attemptedActions,
                       List<TriggerTraceEntry.ActionResult> actionResults) {
        if (!enabled) return;
        synchronized (this) {
            if (!enabled) return;
            // At capacity, exactly one old entry is evicted before each add, so the size never
            // exceeds capacity.
            if (entries.size() == capacity) {
                entries.removeFirst();
                overwritten++;
            }
            entries.addLast(new TriggerTraceEntry(
                    nextSequence++,
                    gameTick,
                    player,
                    event,
                    binding.talentId(),
                    binding.trigger().id(),
                    outcome,
                    effectiveChance,
                    appliedActions,
                    attemptedActions,
                    actionResults.stream()
                            .limit(64L)
                            .toList()));
        }
    }

    public void record(long gameTick, String player, ResourceLocation event,
                       TriggerBinding binding, TriggerTraceEntry.Outcome outcome,
                       double effectiveChance, int appliedActions) {
        // The short form records attempted actions as equal to applied ones, with no per-action
        // results.
        record(gameTick, player, event, binding, outcome, effectiveChance,
                appliedActions, appliedActions, List.of());
    }

    /** Returns up to {@code limit} entries, newest first. */
    public synchronized List<TriggerTraceEntry> recent(int limit) {
        // Negative limits give an empty list, and limits above the size return everything. For
        // example, 5 entries with limit 3 return the newest three.
        int bounded = Math.max(0, Math.min(limit, entries.size()));
        ArrayList<TriggerTraceEntry> newestFirst = new ArrayList<>(entries);
        Collections.reverse(newestFirst);
        return List.copyOf(newestFirst.subList(0, bounded));
    }

    public synchronized void clear() {
        // Keeps the enabled flag and capacity, so tracing continues from sequence 1.
        entries.clear();
        overwritten = 0;
        nextSequence = 1;
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(enabled, entries.size(), capacity, overwritten);
    }

    public record Snapshot(boolean enabled, int size, int capacity,
                           long overwritten) {
    }
}

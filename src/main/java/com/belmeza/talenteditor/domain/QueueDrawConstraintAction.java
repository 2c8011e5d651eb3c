/*
 * Holds a draw-constraint queue action. It carries five filter lists and a guaranteed count, a
 * queue mode, and an optional success counter that can swap in a milestone constraint at a fixed
 * interval of successes. The compact constructor defaults nulls, builds a throwaway
 * DrawConstraintSpec so that type's own construction rules run, then cross-checks the counter and
 * milestone settings. Callers advance the counter with nextSuccessCount and pass the old and new
 * values to constraintForSuccess to pick which spec applies.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record QueueDrawConstraintAction(
        List<ResourceLocation> talents,
        List<ResourceLocation> categories,
        List<ResourceLocation> rarities,
        List<ResourceLocation> tags,
        List<ResourceLocation> pools,
        int guaranteed,
        DrawConstraintQueueMode queueMode,
        Optional<ResourceLocation> successCounter,
        long successIncrement,
        int milestoneEvery,
        Optional<DrawConstraintSpec> milestone) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "queue_draw_constraint");

    public QueueDrawConstraintAction {
        talents = List.copyOf(talents);
        categories = List.copyOf(categories);
        rarities = List.copyOf(rarities);
        tags = List.copyOf(tags);
        pools = List.copyOf(pools);
        // The instance is discarded; building it applies DrawConstraintSpec's constructor rules to
        // these exact values before this record exists.
        new DrawConstraintSpec(talents, categories, rarities, tags, pools, guaranteed);
        queueMode = queueMode == null ? DrawConstraintQueueMode.APPEND : queueMode;
        successCounter = successCounter == null ? Optional.empty() : successCounter;
        milestone = milestone == null ? Optional.empty() : milestone;
        // An increment only makes sense with a counter to add it to, so a counter-less action must
        // leave it at 0L.
        if (successCounter.isEmpty() && successIncrement != 0L) {
            throw new IllegalArgumentException("successIncrement requires successCounter");
        }
        if (successCounter.isPresent() && (successIncrement < 1L || successIncrement > 1_000_000_000_000L)) {
            throw new IllegalArgumentException("successIncrement must be in range 1..1000000000000");
        }
        // A milestone needs a positive interval and vice versa: milestoneEvery 5 with no milestone
        // throws, and so does a milestone with milestoneEvery 0.
        if (milestone.isPresent() != milestoneEvery > 0) {
            throw new IllegalArgumentException("milestone and milestoneEvery must be configured together");
        }
        if (milestone.isPresent() && successCounter.isEmpty()) {
            throw new IllegalArgumentException("milestone requires successCounter");
        }
        if (milestoneEvery < 0 || milestoneEvery > 1_000_000_000) {
            throw new IllegalArgumentException("milestoneEvery must be in range 0..1000000000");
        }
    }

    /**
     * Plain constraint with APPEND mode, no counter, increment 0 and no milestone, which passes
     * every check above.
     */
    public QueueDrawConstraintAction(List<ResourceLocation> talents, List<ResourceLocation> categories,
            List<ResourceLocation> rarities, List<ResourceLocation> tags, List<ResourceLocation> pools, int guaranteed) {
        this(talents, categories, rarities, tags, pools, guaranteed, DrawConstraintQueueMode.APPEND, Optional.empty(),
                0L, 0, Optional.empty());
    }

    public boolean appliesTo(ResourceLocation pool) {
        return spec().appliesTo(pool);
    }

    public boolean matches(TalentDefinition talent) {
        return spec().matches(talent);
    }

    /**
     * Builds a new spec on each call from the record's fields rather than storing one.
     */
    public DrawConstraintSpec spec() {
        return new DrawConstraintSpec(talents, categories, rarities, tags, pools, guaranteed);
    }

    /**
     * Without a counter the value passes through unchanged; otherwise it adds successIncrement,
     * capped at 1_000_000_000_000.
     */
    public long nextSuccessCount(long current) {
        if (successCounter.isEmpty()) return current;
        // The bound is tested by subtraction so current + successIncrement is never computed near
        // overflow: with increment 5, current 999_999_999_998 returns the cap.
        if (current >= 1_000_000_000_000L - successIncrement) return 1_000_000_000_000L;
        return current + successIncrement;
    }

    public DrawConstraintSpec constraintForSuccess(long previous, long next) {
        // The milestone applies when the step crosses a multiple of milestoneEvery: with 5,
        // previous 4 and next 6 gives 1 > 0, while previous 5 and next 6 gives 1 vs 1. The
        // constructor ties milestone to a positive milestoneEvery, so the division runs only when
        // it is non-zero.
        if (milestone.isPresent() && (next / milestoneEvery) > (previous / milestoneEvery)) return milestone.orElseThrow();
        return spec();
    }

    /**
     * Copies only the spec's filters and guaranteed count, so the result uses APPEND mode with no
     * counter or milestone.
     */
    public static QueueDrawConstraintAction pending(DrawConstraintSpec spec) {
        return new QueueDrawConstraintAction(spec.talents(), spec.categories(), spec.rarities(), spec.tags(),
                spec.pools(), spec.guaranteed());
    }

    @Override public ResourceLocation type() { return TYPE; }
}

/*
 * Lifetime settings for a granted talent: a tick limit, a draw-count limit, and three retain
 * flags. The constructor bounds both limits.
 */
package com.belmeza.talenteditor.domain;

public record TalentLifecycleDefinition(
        int durationTicks,
        int removeAfterDraws,
        boolean retainEffects,
        boolean retainCategoryContribution,
        boolean retainTriggers
) {
    public TalentLifecycleDefinition {
        // Bounds are inclusive, so 0 and 172_800_000 are accepted and -1 throws.
        if (durationTicks < 0 || durationTicks > 172_800_000) {
            throw new IllegalArgumentException("durationTicks must be 0..172800000");
        }
        if (removeAfterDraws < 0 || removeAfterDraws > 1_000_000) {
            throw new IllegalArgumentException("removeAfterDraws must be 0..1000000");
        }
    }

    public static TalentLifecycleDefinition permanent() {
        return new TalentLifecycleDefinition(0, 0, false, false, false);
    }

    /**
     * A talent is temporary when either limit is positive; permanent() sets both to 0, so it
     * returns false.
     */
    public boolean temporary() {
        return durationTicks > 0 || removeAfterDraws > 0;
    }
}

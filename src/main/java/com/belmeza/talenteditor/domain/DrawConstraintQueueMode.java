package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * APPEND queues a constraint while the pool has room for its guaranteed slots, DEDUPE also refuses
 * one already queued, and REPLACE only needs the pool not to be full and drops the overlapping
 * queued constraints.
 */
public enum DrawConstraintQueueMode {
    APPEND,
    DEDUPE,
    REPLACE;

    /**
     * Case-insensitive match on the lower-case names; any other text gives empty.
     */
    public static Optional<DrawConstraintQueueMode> parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(mode -> mode.name().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }
}

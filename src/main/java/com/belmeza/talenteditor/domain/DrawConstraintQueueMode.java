package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * APPEND queues a constraint while the pool has room, DEDUPE also refuses one already queued, and
 * REPLACE drops overlapping queued constraints regardless of room.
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

package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * What a pool does with a talent the player already owns: EXCLUDE never offers it, REFUND_TOKEN
 * gives the draw token back, ADD_COUNTER exchanges the token for the pool's duplicate counter.
 */
public enum DuplicatePolicy {
    EXCLUDE,
    REFUND_TOKEN,
    ADD_COUNTER;

    /**
     * Case-insensitive match on the lower-case names; any other text gives empty.
     */
    public static Optional<DuplicatePolicy> parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(policy -> policy.name().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }
}

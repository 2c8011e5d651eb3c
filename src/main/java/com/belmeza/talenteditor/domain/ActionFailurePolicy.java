package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * STOP ends an action chain at its first failed action; CONTINUE runs every action.
 */
public enum ActionFailurePolicy {
    CONTINUE,
    STOP;

    /**
     * Case-insensitive match on the lower-case names; any other text gives empty.
     */
    public static Optional<ActionFailurePolicy> parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(policy -> policy.name().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }
}

package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * FULL and CONDITION_ONLY counters are listed to players; HIDDEN counters are not.
 */
public enum CounterVisibility {
    FULL,
    CONDITION_ONLY,
    HIDDEN;

    /**
     * Case-insensitive match on serializedName; any other text gives empty.
     */
    public static Optional<CounterVisibility> parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(visibility -> visibility.serializedName().equals(normalized))
                .findFirst();
    }

    /**
     * Yields the lower-case name, which parse maps back to the same constant.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

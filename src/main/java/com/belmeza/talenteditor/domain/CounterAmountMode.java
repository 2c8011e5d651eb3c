package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * FIXED adds the counter's increment; EVENT_AMOUNT scales the amount the event supplies.
 */
public enum CounterAmountMode {
    FIXED,
    EVENT_AMOUNT;

    /**
     * Case-insensitive match on the lower-case names; any other text gives empty.
     */
    public static Optional<CounterAmountMode> parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(mode -> mode.name().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }
}

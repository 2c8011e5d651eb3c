package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * How a scaled event amount becomes a whole counter increment. CounterRuleEngine switches over
 * every constant without a default, so a new constant needs a case there.
 */
public enum CounterRounding {
    FLOOR,
    ROUND,
    CEIL;

    /**
     * Case-insensitive match on the lower-case names; any other text gives empty.
     */
    public static Optional<CounterRounding> parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(rounding -> rounding.name().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }
}

package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * The value a dynamic attribute modifier follows. TalentAttributeRuntime switches over every
 * constant without a default, so a new constant needs a case there.
 */
public enum DynamicAttributeSource {
    COUNTER,
    HEALTH_PERCENT,
    HUNGER_PERCENT;

    /**
     * Case-insensitive match on serializedName; any other text gives empty.
     */
    public static Optional<DynamicAttributeSource> parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(source -> source.serializedName().equals(normalized))
                .findFirst();
    }

    /**
     * Yields the lower-case name, which parse maps back to the same constant.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

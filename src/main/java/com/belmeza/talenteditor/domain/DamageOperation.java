/*
 * Tells whether a damage value is added or multiplied, parsing names case-insensitively and
 * serializing them in lowercase.
 */
package com.belmeza.talenteditor.domain;

import java.util.Locale;

public enum DamageOperation {
    ADD,
    MULTIPLY;

    public static DamageOperation parse(String value) {
        // Parsing is case-insensitive but not trimmed, so "Multiply" parses while " add" throws.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "add" -> ADD;
            case "multiply" -> MULTIPLY;
            default -> throw new IllegalArgumentException("Unknown damage operation: " + value);
        };
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

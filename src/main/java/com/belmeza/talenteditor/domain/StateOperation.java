/*
 * Three ways to combine a stored number with an amount, chosen from text by parse.
 */
package com.belmeza.talenteditor.domain;

import java.util.Locale;

public enum StateOperation {
    SET,
    ADD,
    MULTIPLY;

    /**
     * Matching is case-insensitive through Locale.ROOT, and an unknown name throws
     * IllegalArgumentException from valueOf.
     */
    public static StateOperation parse(String value) {
        return StateOperation.valueOf(value.toUpperCase(Locale.ROOT));
    }

    /**
     * For current 3 and amount 2: SET gives 2, ADD gives 5, MULTIPLY gives 6.
     */
    public double apply(double current, double amount) {
        return switch (this) {
            case SET -> amount;
            case ADD -> current + amount;
            case MULTIPLY -> current * amount;
        };
    }
}

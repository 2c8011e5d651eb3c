/*
 * Lists numeric comparison operators, parsed from their names in any case, with test applying the
 * chosen operator to a left and a right double.
 */
package com.belmeza.talenteditor.domain;

import java.util.Locale;

public enum ComparisonOperator {
    LT,
    LTE,
    EQ,
    NEQ,
    GTE,
    GT;

    public static ComparisonOperator parse(String value) {
        return ComparisonOperator.valueOf(value.toUpperCase(Locale.ROOT));
    }

    public boolean test(double left, double right) {
        return switch (this) {
            case LT -> left < right;
            case LTE -> left <= right;
            // EQ and NEQ use a tolerance of 1e-9, so 0.1 + 0.2 compares equal to 0.3 even though
            // the two doubles differ.
            case EQ -> Math.abs(left - right) < 0.000000001D;
            case NEQ -> Math.abs(left - right) >= 0.000000001D;
            case GTE -> left >= right;
            case GT -> left > right;
        };
    }
}

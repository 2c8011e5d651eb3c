/*
 * Lists the modifier operation kinds. parse upper-cases its input, and valueOf throws
 * IllegalArgumentException for unknown names.
 */
package com.belmeza.talenteditor.domain;

import java.util.Locale;

public enum AttributeOperation {
    ADDITION,
    MULTIPLY_BASE,
    MULTIPLY_TOTAL;

    public static AttributeOperation parse(String value) {
        return AttributeOperation.valueOf(value.toUpperCase(Locale.ROOT));
    }
}

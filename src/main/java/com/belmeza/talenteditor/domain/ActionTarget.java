/*
 * Lists who an action applies to. parse matches names in any case and throws
 * IllegalArgumentException for anything else, and serializedName returns the lowercase form that
 * parse reads back.
 */
package com.belmeza.talenteditor.domain;

import java.util.Locale;

public enum ActionTarget {
    SELF,
    EVENT_ENTITY;

    public static ActionTarget parse(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "self" -> SELF;
            case "event_entity" -> EVENT_ENTITY;
            default -> throw new IllegalArgumentException("Unknown action target: " + value);
        };
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

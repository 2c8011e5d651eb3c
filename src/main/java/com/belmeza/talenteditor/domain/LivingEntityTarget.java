package com.belmeza.talenteditor.domain;

import java.util.Locale;

/**
 * Which living entities an entity action affects. EntityTargetSelector switches over every
 * constant, so a new constant needs a case there.
 */
public enum LivingEntityTarget {
    SELF,
    EVENT_ENTITY,
    DAMAGE_SOURCE,
    NEARBY;

    /**
     * Case-insensitive match; any other text throws IllegalArgumentException, and a null value
     * throws NullPointerException.
     */
    public static LivingEntityTarget parse(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "self" -> SELF;
            case "event_entity" -> EVENT_ENTITY;
            case "damage_source" -> DAMAGE_SOURCE;
            case "nearby" -> NEARBY;
            default -> throw new IllegalArgumentException("Unknown living entity target: " + value);
        };
    }
}

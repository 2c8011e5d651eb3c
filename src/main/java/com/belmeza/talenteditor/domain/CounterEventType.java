package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * The events a counter can count. MANUAL counters change only through actions and commands.
 */
public enum CounterEventType {
    MANUAL,
    KILL,
    DAMAGE_DEALT,
    DAMAGE_TAKEN,
    ITEM_USE,
    ENTITY_INTERACT,
    MOVE_DISTANCE,
    PLAY_TIME;

    /**
     * Case-insensitive match on serializedName; any other text gives empty.
     */
    public static Optional<CounterEventType> parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(type -> type.serializedName().equals(normalized))
                .findFirst();
    }

    /**
     * Yields the lower-case name, which parse maps back to the same constant.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

package com.belmeza.talenteditor.domain;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * Where a show_message action puts its text. Only TITLE shows a subtitle.
 */
public enum MessageDisplay {
    CHAT,
    ACTION_BAR,
    TITLE;

    /**
     * Case-insensitive match on the lower-case names; any other text gives empty.
     */
    public static Optional<MessageDisplay> parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(mode -> mode.name().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }
}

/*
 * Selects how a loot rule's table expression is compared with a table ID, and maps each mode to
 * and from its lowercase serialized name.
 */
package com.belmeza.talenteditor.domain;

import java.util.Locale;

public enum ConfiguredItemLootTableMatch {
    EXACT("exact"),
    PREFIX("prefix"),
    REGEX("regex");

    private final String serializedName;

    ConfiguredItemLootTableMatch(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    /**
     * Matching ignores case but not whitespace, so "REGEX" parses while " regex" throws; a null
     * value throws from toLowerCase.
     */
    public static ConfiguredItemLootTableMatch parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        for (ConfiguredItemLootTableMatch match : values()) {
            if (match.serializedName.equals(normalized)) {
                return match;
            }
        }
        throw new IllegalArgumentException("Unknown loot table match mode: " + value);
    }
}

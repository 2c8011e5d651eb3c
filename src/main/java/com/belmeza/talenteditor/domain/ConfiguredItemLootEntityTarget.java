/*
 * Names the entity a loot rule checks, and maps each constant to and from its lowercase form, so "
 * killer_entity " parses to KILLER_ENTITY.
 */
package com.belmeza.talenteditor.domain;

import java.util.Locale;

public enum ConfiguredItemLootEntityTarget {
    THIS_ENTITY,
    KILLER_ENTITY;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ConfiguredItemLootEntityTarget parse(String value) {
        return valueOf(value.strip().toUpperCase(Locale.ROOT));
    }
}

/*
 * Lists the kinds of definition the editor handles, each paired with the lowercase serialized name
 * used for it.
 */
package com.belmeza.talenteditor.domain;

public enum DefinitionKind {
    TALENT("talent"),
    RARITY("rarity"),
    POOL("pool"),
    COUNTER("counter"),
    LAYOUT("layout"),
    ITEM("item"),
    TALENT_CATEGORY("talent_category"),
    COUNTER_CATEGORY("counter_category");

    /**
     * Every serialized name is the constant's name in lowercase, so TALENT_CATEGORY is
     * "talent_category".
     */
    private final String serializedName;

    DefinitionKind(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }
}

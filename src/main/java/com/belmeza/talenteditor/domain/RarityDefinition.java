/*
 * Immutable rarity entry with name, color, order, offer flag and a base weight; only id and name
 * are null-checked, and other values are not range-checked.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record RarityDefinition(
        ResourceLocation id,
        int schema,
        boolean enabled,
        LocalizedText name,
        int color,
        int order,
        boolean offerable,
        double baseWeight) {
    public RarityDefinition {
        id = Objects.requireNonNull(id, "id");
        name = Objects.requireNonNull(name, "name");
    }
}

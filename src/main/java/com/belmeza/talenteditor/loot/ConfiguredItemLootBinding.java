/*
 * Pairs a configured item id with its loot rule; a null for either throws NullPointerException
 * naming that field.
 */
package com.belmeza.talenteditor.loot;

import com.belmeza.talenteditor.domain.ConfiguredItemLootRule;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ConfiguredItemLootBinding(ResourceLocation itemId, ConfiguredItemLootRule rule) {
    public ConfiguredItemLootBinding {
        itemId = Objects.requireNonNull(itemId, "itemId");
        rule = Objects.requireNonNull(rule, "rule");
    }
}

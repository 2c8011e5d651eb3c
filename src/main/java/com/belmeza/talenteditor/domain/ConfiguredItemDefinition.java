/*
 * Describes one configured item: text, model data, glint, attribute modifiers, use behaviour,
 * triggers, loot rules, mod requirements and Curios equip options. The canonical constructor
 * requires a non-null id, name and use, copies every list into an unmodifiable list and bounds
 * customModelData. The three shorter constructors delegate to it with defaults: Curios-equippable,
 * not mainhand-only, no Curios slot restriction, and in one case no triggers. allowsCuriosSlot
 * reads those three Curios fields together.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ConfiguredItemDefinition(ResourceLocation id, int schema, boolean enabled, LocalizedText name,
                                        List<LocalizedText> description, int customModelData, boolean glint,
                                        List<ConfiguredItemAttributeModifier> attributeModifiers, ConfiguredItemUseDefinition use,
                                        List<CompiledTrigger> triggers,
                                        List<ConfiguredItemLootRule> loot, List<String> requiredMods, boolean available,
                                        List<String> missingMods, boolean curiosEquippable,
                                        boolean mainhandOnly, List<String> curiosSlots) {
    public ConfiguredItemDefinition {
        id = Objects.requireNonNull(id, "id");
        name = Objects.requireNonNull(name, "name");
        // List.copyOf throws on a null list or a null element, so each list argument must be
        // non-null and free of nulls; the copy also stops later changes to the caller's list from
        // reaching the record.
        description = List.copyOf(description);
        attributeModifiers = List.copyOf(attributeModifiers);
        use = Objects.requireNonNull(use, "use");
        triggers = List.copyOf(triggers);
        loot = List.copyOf(loot);
        // 0xFFFFFF is 16777215, so the value must fit in 24 bits; -1 or 16777216 is rejected.
        if (customModelData < 0 || customModelData > 0xFFFFFF) {
            throw new IllegalArgumentException("customModelData must be in range 0..16777215");
        }
        requiredMods = List.copyOf(requiredMods);
        missingMods = List.copyOf(missingMods);
        curiosSlots = List.copyOf(curiosSlots);
    }

    /**
     * Defaults the Curios fields to equippable, not mainhand-only and an empty slot list, which
     * allowsCuriosSlot treats as any slot.
     */
    public ConfiguredItemDefinition(ResourceLocation id, int schema, boolean enabled, LocalizedText name,
                                    List<LocalizedText> description, int customModelData, boolean glint,
                                    List<ConfiguredItemAttributeModifier> attributeModifiers,
                                    ConfiguredItemUseDefinition use,
                                    List<CompiledTrigger> triggers, List<ConfiguredItemLootRule> loot,
                                    List<String> requiredMods, boolean available, List<String> missingMods) {
        this(id, schema, enabled, name, description, customModelData, glint, attributeModifiers, use, triggers,
                loot, requiredMods, available, missingMods, true, false, List.of());
    }

    /**
     * The caller picks both Curios flags, and the slot list stays empty, so no specific Curios
     * slot is required.
     */
    public ConfiguredItemDefinition(ResourceLocation id, int schema, boolean enabled, LocalizedText name,
                                    List<LocalizedText> description, int customModelData, boolean glint,
                                    List<ConfiguredItemAttributeModifier> attributeModifiers,
                                    ConfiguredItemUseDefinition use, List<CompiledTrigger> triggers,
                                    List<ConfiguredItemLootRule> loot,
                                    List<String> requiredMods, boolean available, List<String> missingMods,
                                    boolean curiosEquippable, boolean mainhandOnly) {
        this(id, schema, enabled, name, description, customModelData, glint, attributeModifiers, use, triggers,
                loot, requiredMods, available, missingMods, curiosEquippable, mainhandOnly, List.of());
    }

    /**
     * Takes no triggers, so the item gets an empty trigger list plus the same Curios defaults as
     * the fourteen-argument form.
     */
    public ConfiguredItemDefinition(ResourceLocation id, int schema, boolean enabled, LocalizedText name,
                                    List<LocalizedText> description, int customModelData, boolean glint,
                                    List<ConfiguredItemAttributeModifier> attributeModifiers,
                                    ConfiguredItemUseDefinition use,
                                    List<ConfiguredItemLootRule> loot, List<String> requiredMods,
                                    boolean available, List<String> missingMods) {
        this(id, schema, enabled, name, description, customModelData, glint, attributeModifiers, use,
                List.of(), loot, requiredMods, available, missingMods, true, false, List.of());
    }

    /**
     * An empty curiosSlots list accepts any slot, even null; otherwise the slot must be listed.
     * With curiosSlots ["ring"], "ring" passes and null or "belt" fails. A mainhand-only or
     * non-equippable item fails for every slot.
     */
    public boolean allowsCuriosSlot(String slot) {
        return curiosEquippable && !mainhandOnly
                && (curiosSlots.isEmpty() || slot != null && curiosSlots.contains(slot));
    }
}

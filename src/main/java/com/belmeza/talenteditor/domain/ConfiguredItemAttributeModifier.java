/*
 * Holds one configured attribute modifier that applies to one or more item slots. The compact
 * constructor rejects a null attribute or operation, an empty slot list, duplicate slots, a
 * non-finite amount or a blank modifier key, and stores an unmodifiable copy of the slots. The
 * single-slot constructor wraps its slot in a one-element list. modifierIdentity derives the key
 * used for each slot.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ConfiguredItemAttributeModifier(
        ResourceLocation attribute,
        double amount,
        AttributeOperation operation,
        List<ConfiguredItemSlot> slots,
        String modifierKey) {
    public ConfiguredItemAttributeModifier {
        attribute = Objects.requireNonNull(attribute, "attribute");
        operation = Objects.requireNonNull(operation, "operation");
        slots = List.copyOf(Objects.requireNonNull(slots, "slots"));
        // Duplicates are found by comparing the distinct count with the size, so [MAINHAND,
        // MAINHAND] gives 1 against 2 and is rejected.
        if (slots.isEmpty() || slots.stream().anyMatch(Objects::isNull)
                || slots.stream().distinct().count() != slots.size()) {
            throw new IllegalArgumentException("slots must be nonempty and unique");
        }
        if (!Double.isFinite(amount)) {
            throw new IllegalArgumentException("amount must be finite");
        }
        if (modifierKey == null || modifierKey.isBlank()) {
            throw new IllegalArgumentException("modifierKey must not be blank");
        }
    }

    public ConfiguredItemAttributeModifier(ResourceLocation attribute, double amount,
                                            AttributeOperation operation, ConfiguredItemSlot slot, String modifierKey) {
        this(attribute, amount, operation, List.of(slot), modifierKey);
    }

    /**
     * Every list passed the constructor check, so index 0 always exists; with several slots this
     * returns only the first.
     */
    public ConfiguredItemSlot slot() {
        return slots.get(0);
    }

    /**
     * A single-slot modifier keeps its bare key, while a multi-slot one appends the slot so each
     * slot gets its own identity: key "speed" with two slots becomes "speed|" followed by that
     * slot's serialized name.
     */
    public String modifierIdentity(ConfiguredItemSlot slot) {
        return slots.size() == 1 ? modifierKey : modifierKey + "|" + slot.serializedName();
    }
}

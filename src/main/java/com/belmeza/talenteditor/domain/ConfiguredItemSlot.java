package com.belmeza.talenteditor.domain;

import java.util.Locale;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Where a configured item's attribute modifier applies. The first six are the vanilla equipment
 * slots of the same names; CURIOS applies through the Curios integration and has no vanilla slot.
 */
public enum ConfiguredItemSlot {
    MAINHAND(EquipmentSlot.MAINHAND),
    OFFHAND(EquipmentSlot.OFFHAND),
    HEAD(EquipmentSlot.HEAD),
    CHEST(EquipmentSlot.CHEST),
    LEGS(EquipmentSlot.LEGS),
    FEET(EquipmentSlot.FEET),
    CURIOS(null);

    private final EquipmentSlot equipmentSlot;

    ConfiguredItemSlot(EquipmentSlot equipmentSlot) {
        this.equipmentSlot = equipmentSlot;
    }

    /**
     * Case-insensitive match; any other text throws IllegalArgumentException, and a null value
     * throws NullPointerException.
     */
    public static ConfiguredItemSlot parse(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "mainhand" -> MAINHAND;
            case "offhand" -> OFFHAND;
            case "head" -> HEAD;
            case "chest" -> CHEST;
            case "legs" -> LEGS;
            case "feet" -> FEET;
            case "curios" -> CURIOS;
            default -> throw new IllegalArgumentException("Unknown equipment slot: " + value);
        };
    }

    /**
     * Yields the lower-case name, which parse maps back to the same constant.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The vanilla slot of the same name; null for CURIOS, which callers skip.
     */
    public EquipmentSlot equipmentSlot() {
        return equipmentSlot;
    }
}

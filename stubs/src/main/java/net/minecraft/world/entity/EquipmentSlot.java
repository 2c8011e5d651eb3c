// Stand-in for Minecraft's EquipmentSlot: the two hands and four armour slots, with their vanilla names.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(0, "mainhand"),
    OFFHAND(1, "offhand"),
    FEET(0, "feet"),
    LEGS(1, "legs"),
    CHEST(2, "chest"),
    HEAD(3, "head");

    private final int index;
    private final String name;

    EquipmentSlot(int index, String name) {
        this.index = index;
        this.name = name;
    }

    /** getIndex: the position among the hands (0-1) or the armour slots (0-3, feet to head). */
    public int m_20749_() {
        return index;
    }

    /** getName. */
    public String m_20751_() {
        return name;
    }

    /** byName: the slot with this vanilla name. */
    public static EquipmentSlot m_20747_(String name) {
        for (EquipmentSlot slot : values()) {
            if (slot.name.equals(name)) {
                return slot;
            }
        }
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }
}

// Stand-in for Minecraft's AttributeModifier: an id-keyed change to an attribute, by one of three operations.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final AttributeModifier.Operation operation;

    public AttributeModifier(UUID id, String name, double amount, AttributeModifier.Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    /** getId. */
    public UUID m_22209_() {
        return id;
    }

    /** getOperation. */
    public AttributeModifier.Operation m_22217_() {
        return operation;
    }

    /** getAmount. */
    public double m_22218_() {
        return amount;
    }

    /** Modifiers are the same modifier when their ids are equal, as in the game. */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AttributeModifier modifier && id.equals(modifier.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}";
    }

    /**
     * ADDITION adds to the base; MULTIPLY_BASE adds base * amount; MULTIPLY_TOTAL multiplies the running value by
     * (1 + amount) - applied in this order.
     */
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }
}

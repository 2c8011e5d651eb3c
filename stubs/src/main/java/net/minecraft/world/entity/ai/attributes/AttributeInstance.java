// Stand-in for Minecraft's AttributeInstance: one entity's attribute, its base value and modifiers, and the value they give.
package net.minecraft.world.entity.ai.attributes;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Unlike the game's class, this one keeps no permanent modifiers and never reports changes to its
 * attribute map, and getValue recomputes the value on each call instead of caching it.
 */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<AttributeModifier.Operation, Set<AttributeModifier>> modifiersByOperation =
            new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<UUID, AttributeModifier> modifierById = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.m_22082_();
        for (AttributeModifier.Operation operation : AttributeModifier.Operation.values()) {
            modifiersByOperation.put(operation, new LinkedHashSet<>());
        }
    }

    /** setBaseValue. */
    public void m_22100_(double baseValue) {
        this.baseValue = baseValue;
    }

    /** getBaseValue. */
    public double m_22115_() {
        return baseValue;
    }

    /** getValue: base plus ADDITION amounts, then MULTIPLY_BASE, then MULTIPLY_TOTAL, within the attribute's bounds. */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier modifier : modifiersByOperation.get(AttributeModifier.Operation.ADDITION)) {
            base += modifier.m_22218_();
        }
        double value = base;
        for (AttributeModifier modifier : modifiersByOperation.get(AttributeModifier.Operation.MULTIPLY_BASE)) {
            value += base * modifier.m_22218_();
        }
        for (AttributeModifier modifier : modifiersByOperation.get(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            value *= 1.0D + modifier.m_22218_();
        }
        return attribute.m_6740_(value);
    }

    /** getModifier (null when absent). */
    public AttributeModifier m_22111_(UUID id) {
        return modifierById.get(id);
    }

    /** addTransientModifier; a modifier whose id is already applied is refused, as in the game. */
    public void m_22118_(AttributeModifier modifier) {
        if (modifierById.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiersByOperation.get(modifier.m_22217_()).add(modifier);
    }

    /** removeModifier(modifier). */
    public void m_22130_(AttributeModifier modifier) {
        modifiersByOperation.get(modifier.m_22217_()).remove(modifier);
        modifierById.remove(modifier.m_22209_());
    }

    /** removeModifier(id). */
    public void m_22120_(UUID id) {
        AttributeModifier modifier = m_22111_(id);
        if (modifier != null) {
            m_22130_(modifier);
        }
    }
}

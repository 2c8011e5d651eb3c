// Stand-in for Minecraft's AttributeMap: the attributes an entity has (its type's defaults) and their instances.
package net.minecraft.world.entity.ai.attributes;

import com.google.common.collect.Multimap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();

    /** The attributes of an entity type, each starting at the given base value. */
    public AttributeMap(Map<Attribute, Double> defaults) {
        defaults.forEach((attribute, base) -> {
            AttributeInstance instance = new AttributeInstance(attribute);
            instance.m_22100_(base);
            attributes.put(attribute, instance);
        });
    }

    /** getInstance: null when the entity does not have the attribute. */
    public AttributeInstance m_22146_(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** removeAttributeModifiers: takes off an item's modifiers (by id). */
    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((attribute, values) -> {
            AttributeInstance instance = attributes.get(attribute);
            if (instance != null) {
                values.forEach(instance::m_22130_);
            }
        });
    }

    /** addTransientAttributeModifiers: puts on an item's modifiers, replacing any with the same id. */
    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = attributes.get(attribute);
            if (instance != null) {
                instance.m_22130_(modifier);
                instance.m_22118_(modifier);
            }
        });
    }
}

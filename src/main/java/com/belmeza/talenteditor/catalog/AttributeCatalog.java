/*
 * Lists every registered attribute as a descriptor, sorted by id, and records whether a given
 * living entity carries each one. Ranged attributes also contribute their bounds.
 */
package com.belmeza.talenteditor.catalog;

import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;

public final class AttributeCatalog {
    private AttributeCatalog() {
    }

    public static List<AttributeDescriptor> capture(LivingEntity target) {
        // Entries whose registry key is null are dropped before sorting, because the comparator
        // calls id().toString().
        return ForgeRegistries.ATTRIBUTES.getValues().stream()
                .map(attribute -> describe(attribute, target))
                .filter(descriptor -> descriptor.id() != null)
                .sorted(Comparator.comparing(descriptor -> descriptor.id().toString()))
                .toList();
    }

    private static AttributeDescriptor describe(Attribute attribute, LivingEntity target) {
        ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(attribute);
        Double min = null;
        Double max = null;
        // Non-ranged attributes keep null bounds, so consumers must treat minValue and maxValue as
        // optional.
        if (attribute instanceof RangedAttribute ranged) {
            min = ranged.m_147361_();
            max = ranged.m_147362_();
        }
        // A null target makes attachedToTarget false for every attribute.
        return new AttributeDescriptor(id, attribute.m_22087_(), attribute.m_22082_(), min, max,
                attribute.m_22086_(), target != null && target.m_21051_(attribute) != null);
    }
}

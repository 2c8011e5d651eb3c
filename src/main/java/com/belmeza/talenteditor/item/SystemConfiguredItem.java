/*
 * Base class for items whose stacks follow ConfiguredItem. The stack from the superclass m_7968_
 * gets refreshDefinition, and so does each stack passed to m_6883_ when level.m_5776_() is false.
 * m_5812_ and getAttributeModifiers let ConfiguredItem decide foil and adjust the superclass
 * modifiers.
 */
package com.belmeza.talenteditor.item;

import com.google.common.collect.Multimap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

abstract class SystemConfiguredItem extends Item {
    SystemConfiguredItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack m_7968_() {
        ItemStack stack = super.m_7968_();
        ConfiguredItem.refreshDefinition(stack);
        return stack;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // The refresh is skipped whenever m_5776_() is true, so only the other side rewrites the
        // stack.
        if (!level.m_5776_()) {
            ConfiguredItem.refreshDefinition(stack);
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Configured foil wins; otherwise the superclass decides, so a configured false cannot
        // switch off foil the superclass gives.
        return ConfiguredItem.configuredFoil(stack) || super.m_5812_(stack);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return ConfiguredItem.configuredAttributeModifiers(super.getAttributeModifiers(slot, stack), slot, stack);
    }
}

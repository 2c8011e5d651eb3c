/*
 * Holds an attribute modifier action: the attribute id, amount, operation and a modifierKey, plus
 * a flag for showing it in descriptions, tagged with the attribute_modifier type id.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifierAction(
    ResourceLocation attribute,
    double amount,
    AttributeOperation operation,
    String modifierKey,
    boolean showInDescription
) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "attribute_modifier");

    public AttributeModifierAction {
        attribute = Objects.requireNonNull(attribute, "attribute");
        operation = Objects.requireNonNull(operation, "operation");
        // A null key, an empty key and a whitespace-only key are all rejected; amount is stored
        // unchecked.
        if (modifierKey == null || modifierKey.isBlank()) {
            throw new IllegalArgumentException("modifierKey must not be blank");
        }
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
}

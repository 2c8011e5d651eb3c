/*
 * Action with no fields that carries only the cancel_damage type id; any two instances are equal.
 */
package com.belmeza.talenteditor.domain;

import net.minecraft.resources.ResourceLocation;

public record CancelDamageAction() implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "cancel_damage");

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
}

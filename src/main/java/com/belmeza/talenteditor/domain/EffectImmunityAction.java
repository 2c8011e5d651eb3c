/*
 * Names one effect, by resource id, as an action of type effect_immunity. The effect must not be
 * null.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record EffectImmunityAction(ResourceLocation effect) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "effect_immunity");
    public EffectImmunityAction { effect = Objects.requireNonNull(effect, "effect"); }
    @Override public ResourceLocation type() { return TYPE; }
}

/*
 * Compiled action naming an effect and an action target, typed as remove_effect; construction
 * throws NullPointerException if either is null.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record RemoveEffectAction(ResourceLocation effect, ActionTarget target) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "remove_effect");

    public RemoveEffectAction {
        effect = Objects.requireNonNull(effect, "effect");
        target = Objects.requireNonNull(target, "target");
    }

    @Override public ResourceLocation type() { return TYPE; }
}

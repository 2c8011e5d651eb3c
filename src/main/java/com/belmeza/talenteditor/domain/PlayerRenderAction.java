/*
 * Carries the alpha and scale formulas and a nameplate flag for the player_render action type;
 * construction fails with IllegalArgumentException when either formula is null.
 */
package com.belmeza.talenteditor.domain;

import net.minecraft.resources.ResourceLocation;

public record PlayerRenderAction(
        NumericExpression alpha,
        NumericExpression scale,
        boolean hideNameplate) implements CompiledAction {

    public static final ResourceLocation TYPE =
            new ResourceLocation("talent_editor", "player_render");

    public PlayerRenderAction {
        if (alpha == null) {
            throw new IllegalArgumentException("alpha expression is required");
        }
        if (scale == null) {
            throw new IllegalArgumentException("scale expression is required");
        }
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
}

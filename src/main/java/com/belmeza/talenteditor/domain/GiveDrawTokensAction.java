/*
 * Gives draw tokens in an amount computed by a numeric expression. Only the expression's presence
 * is checked here, not its value.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record GiveDrawTokensAction(NumericExpression amount) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "give_draw_tokens");
    public GiveDrawTokensAction { amount = Objects.requireNonNull(amount, "amount"); }
    @Override public ResourceLocation type() { return TYPE; }
}

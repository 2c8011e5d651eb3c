/*
 * Compiled action naming an item and a numeric expression for the count, typed as take_item; both
 * must be non-null.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record TakeItemAction(ResourceLocation item, NumericExpression count) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "take_item");

    public TakeItemAction {
        item = Objects.requireNonNull(item, "item");
        count = Objects.requireNonNull(count, "count");
    }

    @Override public ResourceLocation type() { return TYPE; }
}

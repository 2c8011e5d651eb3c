/*
 * Gives an item by id, in a count computed from an expression, together with a dropOverflow flag.
 * Only a null item or a null count is rejected.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record GiveItemAction(ResourceLocation item, NumericExpression count, boolean dropOverflow) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "give_item");
    public GiveItemAction { item = Objects.requireNonNull(item, "item"); count = Objects.requireNonNull(count, "count"); }
    @Override public ResourceLocation type() { return TYPE; }
}

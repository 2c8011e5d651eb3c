/*
 * Describes an open_item_submission action: a non-null item ID, a non-null count formula, a
 * bounded timeout and a consume flag.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record OpenItemSubmissionAction(
        ResourceLocation item,
        NumericExpression count,
        int timeoutTicks,
        boolean consume) implements CompiledAction {
    public static final ResourceLocation TYPE =
            new ResourceLocation("talent_editor", "open_item_submission");

    public OpenItemSubmissionAction {
        item = Objects.requireNonNull(item, "item");
        count = Objects.requireNonNull(count, "count");
        // The timeout must lie in 20..72000 ticks inclusive, one second to one hour at 20 ticks
        // per second.
        if (timeoutTicks < 20 || timeoutTicks > 72_000) {
            throw new IllegalArgumentException("Invalid submission timeout");
        }
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
}

/*
 * Describes a HUD resource bar for a numeric state: a maximum from an expression, an RGB colour,
 * an order of -10000..10000 and a showWhenFull flag.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record HudResourceAction(ResourceLocation state, NumericExpression maximum, int color, int order, boolean showWhenFull) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "hud_resource");
    public HudResourceAction(ResourceLocation state, NumericExpression maximum, int color, int order, boolean showWhenFull) {
        // The mask drops the top byte, so any int is accepted as a colour. For example, 0xFF3366CC
        // is stored as 0x3366CC.
        state = Objects.requireNonNull(state, "state"); maximum = Objects.requireNonNull(maximum, "maximum"); color &= 0x00FFFFFF;
        if (order < -10_000 || order > 10_000) throw new IllegalArgumentException("Invalid HUD order");
        this.state = state; this.maximum = maximum; this.color = color; this.order = order; this.showWhenFull = showWhenFull;
    }
    @Override public ResourceLocation type() { return TYPE; }
}

/*
 * Holds the settings for an action that applies a status effect: the effect id, duration in ticks,
 * amplifier, target and three display flags, tagged with the add_effect type id.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record AddEffectAction(
    ResourceLocation effect,
    int durationTicks,
    int amplifier,
    ActionTarget target,
    boolean ambient,
    boolean showParticles,
    boolean showIcon
) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "add_effect");

    /**
     * Only effect and target are rejected when null; the numeric fields and flags are stored as
     * given.
     */
    public AddEffectAction {
        effect = Objects.requireNonNull(effect, "effect");
        target = Objects.requireNonNull(target, "target");
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
}

/*
 * Compiled action holding a talent id plus three retain flags for effects, category contribution
 * and triggers; only the talent id is null-checked, and the type id is revoke_talent.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record RevokeTalentAction(
        ResourceLocation talent,
        boolean retainEffects,
        boolean retainCategoryContribution,
        boolean retainTriggers) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "revoke_talent");

    public RevokeTalentAction {
        talent = Objects.requireNonNull(talent, "talent");
    }

    @Override public ResourceLocation type() { return TYPE; }
}

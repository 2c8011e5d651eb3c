/*
 * Pairs an effect immunity action with its owning talent and optional enabled and disabled gate
 * conditions.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.CompiledCondition;
import com.belmeza.talenteditor.domain.EffectImmunityAction;

import net.minecraft.resources.ResourceLocation;

public record ActiveEffectImmunityBinding(ResourceLocation talentId, EffectImmunityAction action, CompiledCondition enabledWhen, CompiledCondition disabledWhen) {
    /**
     * Builds an ungated binding with null gates, which the two-condition check treats as passing.
     */
    public ActiveEffectImmunityBinding(ResourceLocation talentId, EffectImmunityAction action) {
        this(talentId, action, null, null);
    }
}

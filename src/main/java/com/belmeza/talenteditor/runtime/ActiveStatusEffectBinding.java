package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.AddEffectAction;
import com.belmeza.talenteditor.domain.CompiledCondition;

import net.minecraft.resources.ResourceLocation;

/** Talent id, compiled action and optional gates of an active status effect. */
public record ActiveStatusEffectBinding(ResourceLocation talentId, AddEffectAction action, CompiledCondition enabledWhen, CompiledCondition disabledWhen) {
    /**
     * This builds an ungated binding with both gates null, so the effect is not restricted by any
     * enabled or disabled condition.
     */
    public ActiveStatusEffectBinding(ResourceLocation talentId, AddEffectAction action) {
        this(talentId, action, null, null);
    }
}

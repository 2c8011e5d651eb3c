/*
 * Pairs an attribute modifier action with its owning talent and optional enabled and disabled gate
 * conditions.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.AttributeModifierAction;
import com.belmeza.talenteditor.domain.CompiledCondition;

import net.minecraft.resources.ResourceLocation;

public record ActiveAttributeBinding(ResourceLocation talentId, AttributeModifierAction action, CompiledCondition enabledWhen, CompiledCondition disabledWhen) {
    /**
     * Builds an ungated binding with null gates, which the two-condition check treats as passing.
     */
    public ActiveAttributeBinding(ResourceLocation talentId, AttributeModifierAction action) {
        this(talentId, action, null, null);
    }
}

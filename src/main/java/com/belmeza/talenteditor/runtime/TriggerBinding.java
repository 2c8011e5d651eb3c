/*
 * Ties a compiled trigger to the talent or configured item that defines it, and decides ownership
 * and the key for its per-player state.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.CompiledTrigger;
import com.belmeza.talenteditor.domain.DefinitionKind;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record TriggerBinding(DefinitionKind sourceKind,
                             ResourceLocation talentId,
                             CompiledTrigger trigger) {
    public TriggerBinding {
        // Only TALENT and ITEM sources are accepted; any other kind, including null, throws.
        if (sourceKind != DefinitionKind.TALENT && sourceKind != DefinitionKind.ITEM) {
            throw new IllegalArgumentException("Trigger source must be a talent or configured item");
        }
    }

    public TriggerBinding(ResourceLocation talentId, CompiledTrigger trigger) {
        this(DefinitionKind.TALENT, talentId, trigger);
    }

    public boolean ownedBy(Set<ResourceLocation> liveTalentIds,
                           Set<ResourceLocation> liveItemIds) {
        // Item bindings check the equipped item ids; talent bindings check the live talent ids.
        return (sourceKind == DefinitionKind.ITEM ? liveItemIds : liveTalentIds)
                .contains(talentId);
    }

    public String stateKey() {
        // The prefix keeps an item and a talent with the same id and trigger id apart. For
        // example, a:b with trigger x gives a:b#x for a talent and item|a:b#x for an item.
        return (sourceKind == DefinitionKind.ITEM ? "item|" : "")
                + talentId + "#" + trigger.id();
    }
}

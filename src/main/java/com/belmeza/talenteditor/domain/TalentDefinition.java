/*
 * Full talent definition: display text, rarity, categories, icon, offer settings, capacity cost,
 * tags, mod requirements, an acquire condition, synthesis and lifecycle settings, and action and
 * trigger lists for active effects, acquire, synthesize and remove. The compact constructor
 * null-checks the single-valued fields and copies every list.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record TalentDefinition(
        ResourceLocation id,
        int schema,
        boolean enabled,
        LocalizedText name,
        List<LocalizedText> description,
        boolean showGeneratedEffects,
        ResourceLocation rarity,
        List<ResourceLocation> categories,
        Optional<ResourceLocation> icon,
        OfferSettings offer,
        int capacityCost,
        List<ResourceLocation> tags,
        List<String> requiredMods,
        boolean available,
        List<String> missingMods,
        CompiledCondition acquireCondition,
        SynthesisDefinition synthesis,
        TalentLifecycleDefinition lifecycle,
        List<CompiledAction> activeEffects,
        List<CompiledTrigger> triggers,
        List<CompiledAction> onAcquire,
        List<CompiledAction> onSynthesize,
        List<CompiledAction> onRemove) {
    /**
     * List.copyOf throws NullPointerException on a null list or a null element, so each list here
     * must be non-null and hold no nulls.
     */
    public TalentDefinition {
        id = Objects.requireNonNull(id, "id");
        name = Objects.requireNonNull(name, "name");
        description = List.copyOf(description);
        rarity = Objects.requireNonNull(rarity, "rarity");
        categories = List.copyOf(categories);
        // Unlike the other records, icon must be a non-null Optional here; a null is not turned
        // into empty.
        icon = Objects.requireNonNull(icon, "icon");
        offer = Objects.requireNonNull(offer, "offer");
        tags = List.copyOf(tags);
        requiredMods = List.copyOf(requiredMods);
        missingMods = List.copyOf(missingMods);
        acquireCondition = Objects.requireNonNull(acquireCondition, "acquireCondition");
        synthesis = Objects.requireNonNull(synthesis, "synthesis");
        lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
        activeEffects = List.copyOf(activeEffects);
        triggers = List.copyOf(triggers);
        onAcquire = List.copyOf(onAcquire);
        onSynthesize = List.copyOf(onSynthesize);
        onRemove = List.copyOf(onRemove);
    }

    /**
     * Same fields minus lifecycle, which defaults to TalentLifecycleDefinition.permanent().
     */
    public TalentDefinition(
            ResourceLocation id,
            int schema,
            boolean enabled,
            LocalizedText name,
            List<LocalizedText> description,
            boolean showGeneratedEffects,
            ResourceLocation rarity,
            List<ResourceLocation> categories,
            Optional<ResourceLocation> icon,
            OfferSettings offer,
            int capacityCost,
            List<ResourceLocation> tags,
            List<String> requiredMods,
            boolean available,
            List<String> missingMods,
            CompiledCondition acquireCondition,
            SynthesisDefinition synthesis,
            List<CompiledAction> activeEffects,
            List<CompiledTrigger> triggers,
            List<CompiledAction> onAcquire,
            List<CompiledAction> onSynthesize,
            List<CompiledAction> onRemove
    ) {
        this(
                id, schema, enabled, name, description, showGeneratedEffects, rarity,
                categories, icon, offer, capacityCost, tags, requiredMods, available,
                missingMods, acquireCondition, synthesis,
                TalentLifecycleDefinition.permanent(), activeEffects, triggers,
                onAcquire, onSynthesize, onRemove);
    }
}

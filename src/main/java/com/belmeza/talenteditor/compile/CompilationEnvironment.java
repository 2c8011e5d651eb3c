/*
 * Snapshot of what the server has loaded: mod ids and the registered attributes, items, entity
 * types, mob effects, blocks, sound events and particles. Decoders ask it whether an id exists, as
 * the attribute decoder does with hasAttribute. The canonical constructor normalizes mod ids to
 * lowercase and copies every set into an immutable one, so later changes to the caller's sets do
 * not affect it. The shorter constructors fill the trailing sets with empty sets.
 */
package com.belmeza.talenteditor.compile;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record CompilationEnvironment(
        Set<String> loadedMods,
        Set<ResourceLocation> registeredAttributes,
        Set<ResourceLocation> registeredItems,
        Set<ResourceLocation> registeredEntityTypes,
        Set<ResourceLocation> registeredMobEffects,
        Set<ResourceLocation> registeredBlocks,
        Set<ResourceLocation> registeredSoundEvents,
        Set<ResourceLocation> registeredParticles) {

    /**
     * Set.copyOf throws NullPointerException for a null set or null element, so none of the eight
     * sets may be null.
     */
    public CompilationEnvironment {
        // Lowercasing with Locale.ROOT merges ids that differ only in case: "Forge" and "forge"
        // become one entry.
        var normalizedMods = new LinkedHashSet<String>();
        for (String mod : loadedMods) {
            normalizedMods.add(mod.toLowerCase(Locale.ROOT));
        }
        loadedMods = Set.copyOf(normalizedMods);
        registeredAttributes = Set.copyOf(registeredAttributes);
        registeredItems = Set.copyOf(registeredItems);
        registeredEntityTypes = Set.copyOf(registeredEntityTypes);
        registeredMobEffects = Set.copyOf(registeredMobEffects);
        registeredBlocks = Set.copyOf(registeredBlocks);
        registeredSoundEvents = Set.copyOf(registeredSoundEvents);
        registeredParticles = Set.copyOf(registeredParticles);
    }

    /**
     * Drops particles; each shorter overload passes empty sets for the sets it leaves out and ends
     * in the canonical constructor.
     */
    public CompilationEnvironment(
            Set<String> loadedMods,
            Set<ResourceLocation> registeredAttributes,
            Set<ResourceLocation> registeredItems,
            Set<ResourceLocation> registeredEntityTypes,
            Set<ResourceLocation> registeredMobEffects,
            Set<ResourceLocation> registeredBlocks,
            Set<ResourceLocation> registeredSoundEvents) {
        this(loadedMods, registeredAttributes, registeredItems, registeredEntityTypes,
                registeredMobEffects, registeredBlocks, registeredSoundEvents, Set.of());
    }

    public CompilationEnvironment(
            Set<String> loadedMods,
            Set<ResourceLocation> registeredAttributes,
            Set<ResourceLocation> registeredItems,
            Set<ResourceLocation> registeredEntityTypes,
            Set<ResourceLocation> registeredMobEffects,
            Set<ResourceLocation> registeredBlocks) {
        this(loadedMods, registeredAttributes, registeredItems, registeredEntityTypes,
                registeredMobEffects, registeredBlocks, Set.of());
    }

    public CompilationEnvironment(
            Set<String> loadedMods,
            Set<ResourceLocation> registeredAttributes,
            Set<ResourceLocation> registeredItems,
            Set<ResourceLocation> registeredEntityTypes,
            Set<ResourceLocation> registeredMobEffects) {
        this(loadedMods, registeredAttributes, registeredItems, registeredEntityTypes,
                registeredMobEffects, Set.of(), Set.of());
    }

    public CompilationEnvironment(
            Set<String> loadedMods,
            Set<ResourceLocation> registeredAttributes,
            Set<ResourceLocation> registeredItems,
            Set<ResourceLocation> registeredEntityTypes) {
        this(loadedMods, registeredAttributes, registeredItems, registeredEntityTypes,
                Set.of(), Set.of(), Set.of());
    }

    public CompilationEnvironment(
            Set<String> loadedMods,
            Set<ResourceLocation> registeredAttributes,
            Set<ResourceLocation> registeredItems) {
        // Entity types, mob effects, blocks and sound events are empty, and particles become empty
        // through the seven-set constructor.
        this(loadedMods, registeredAttributes, registeredItems, Set.of(), Set.of(), Set.of(), Set.of());
    }

    /**
     * With only mods and attributes, every other has* check returns false.
     */
    public CompilationEnvironment(Set<String> loadedMods, Set<ResourceLocation> registeredAttributes) {
        this(loadedMods, registeredAttributes, Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
    }

    /**
     * Case-insensitive: the query is lowercased the same way the stored ids were, so "JEI" matches
     * a loaded "jei".
     */
    public boolean isModLoaded(String modId) {
        return loadedMods.contains(modId.toLowerCase(Locale.ROOT));
    }

    /**
     * Registry lookups below are exact matches on the full id with no case folding.
     */
    public boolean hasAttribute(ResourceLocation id) {
        return registeredAttributes.contains(id);
    }

    public boolean hasItem(ResourceLocation id) {
        return registeredItems.contains(id);
    }

    public boolean hasEntityType(ResourceLocation id) {
        return registeredEntityTypes.contains(id);
    }

    public boolean hasMobEffect(ResourceLocation id) {
        return registeredMobEffects.contains(id);
    }

    public boolean hasBlock(ResourceLocation id) {
        return registeredBlocks.contains(id);
    }

    public boolean hasSoundEvent(ResourceLocation id) {
        return registeredSoundEvents.contains(id);
    }

    public boolean hasParticle(ResourceLocation id) {
        return registeredParticles.contains(id);
    }

    /**
     * No mods and no registered ids, so every check returns false.
     */
    public static CompilationEnvironment empty() {
        return new CompilationEnvironment(Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
    }
}

/*
 * Builds a CompilationEnvironment from the running game's loaded mod ids and the keys of the
 * attribute, item, entity type, mob effect, block, sound event and particle type registries, as
 * they stand when capture is called.
 */
package com.belmeza.talenteditor.forge;

import com.belmeza.talenteditor.compile.CompilationEnvironment;

import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class ForgeCompilationEnvironment {
    private ForgeCompilationEnvironment() {
    }

    public static CompilationEnvironment capture() {
        // The insertion-ordered set keeps mod ids in mod-list order and drops duplicates.
        LinkedHashSet<String> mods = new LinkedHashSet<>();
        ModList.get().getMods().forEach(info -> mods.add(info.getModId()));
        // Every registry except particle types passes its full key set; particle types keep only
        // keys whose registered value is a SimpleParticleType.
        return new CompilationEnvironment(
                mods,
                ForgeRegistries.ATTRIBUTES.getKeys(),
                ForgeRegistries.ITEMS.getKeys(),
                ForgeRegistries.ENTITY_TYPES.getKeys(),
                ForgeRegistries.MOB_EFFECTS.getKeys(),
                ForgeRegistries.BLOCKS.getKeys(),
                ForgeRegistries.SOUND_EVENTS.getKeys(),
                ForgeRegistries.PARTICLE_TYPES.getKeys().stream()
                        .filter(id -> ForgeRegistries.PARTICLE_TYPES.getValue(id) instanceof SimpleParticleType)
                        .collect(Collectors.toSet()));
    }
}

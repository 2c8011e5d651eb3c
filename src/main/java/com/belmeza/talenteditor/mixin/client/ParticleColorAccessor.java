/*
 * Lets client code read a particle's rCol, gCol and bCol colour fields by casting it to this
 * interface; nothing here writes them.
 */
package com.belmeza.talenteditor.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessor to read particle color fields. */
@Mixin(Particle.class)
public interface ParticleColorAccessor {
    @Accessor("rCol") float talentEditor$getRed();
    @Accessor("gCol") float talentEditor$getGreen();
    @Accessor("bCol") float talentEditor$getBlue();
}

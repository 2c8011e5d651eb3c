/*
 * Lets client code call Particle's setAlpha on any particle by casting it to this interface, which
 * Mixin applies to Particle.
 */
package com.belmeza.talenteditor.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for Particle.setAlpha(float). */
@Mixin(Particle.class)
public interface ParticleAlphaAccessor {
    @Invoker("setAlpha")
    void talentEditor$setAlpha(float alpha);
}

// Stand-in for Minecraft's Mob: a non-player living entity (zombie, cow ...); the stand-in gives it no AI.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** A mob that dies leaves the level at once (the game waits for its death animation). */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (dead) {
            m_146870_();
        }
    }
}

// Stand-in for Minecraft's DamageSources: the level's factory of damage sources, one per vanilla damage type used.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Holder<DamageType> generic = Holder.m_205709_(new DamageType("generic", 0.0F));
    private final Holder<DamageType> magic = Holder.m_205709_(new DamageType("magic", 0.0F));
    private final Holder<DamageType> thorns = Holder.m_205709_(new DamageType("thorns", 0.1F));
    private final Holder<DamageType> playerAttack = Holder.m_205709_(new DamageType("player", 0.1F));
    private final DamageSource genericSource = new DamageSource(generic, null, null);
    private final DamageSource magicSource = new DamageSource(magic, null, null);

    /** generic. */
    public DamageSource m_269264_() {
        return genericSource;
    }

    /** magic. */
    public DamageSource m_269425_() {
        return magicSource;
    }

    /** thorns: damage dealt back by the entity. */
    public DamageSource m_269374_(Entity source) {
        return new DamageSource(thorns, source, source);
    }

    /** playerAttack: a player's melee hit. */
    public DamageSource m_269075_(Player player) {
        return new DamageSource(playerAttack, player, player);
    }
}

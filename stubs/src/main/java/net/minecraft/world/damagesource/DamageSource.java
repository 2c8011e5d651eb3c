// Stand-in for Minecraft's DamageSource: a kind of damage with the entity responsible for it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    /** getEntity: the entity responsible (the attacker), or null. */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** typeHolder: the registry's holder of the damage type (with its tags). */
    public Holder<DamageType> m_269150_() {
        return type;
    }
}

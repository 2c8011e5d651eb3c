// Stand-in for Minecraft's DamageSource: a kind of damage with the entity that dealt it (direct) and the one responsible.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** getEntity: the entity responsible (the attacker), or null. */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** getDirectEntity: the entity that dealt the damage (a projectile, or the attacker), or null. */
    public Entity m_7640_() {
        return directEntity;
    }

    /** typeHolder. */
    public Holder<DamageType> m_269150_() {
        return type;
    }

    /** getMsgId. */
    public String m_19385_() {
        return type.m_203334_().msgId();
    }
}

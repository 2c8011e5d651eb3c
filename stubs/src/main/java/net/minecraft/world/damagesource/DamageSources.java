// Stand-in for Minecraft's DamageSources: the level's factory of damage sources, their types from the damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistry;

public class DamageSources {
    private final Holder<DamageType> thorns = type("thorns");
    private final Holder<DamageType> playerAttack = type("player_attack");
    private final DamageSource genericSource = new DamageSource(type("generic"), null);
    private final DamageSource magicSource = new DamageSource(type("magic"), null);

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
        return new DamageSource(thorns, source);
    }

    /** playerAttack: a player's melee hit. */
    public DamageSource m_269075_(Player player) {
        return new DamageSource(playerAttack, player);
    }

    private static Holder<DamageType> type(String id) {
        return ForgeRegistry.get(Registries.f_268580_).getHolder(new ResourceLocation(id)).orElseThrow();
    }
}

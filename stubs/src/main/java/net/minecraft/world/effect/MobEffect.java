// Stand-in for Minecraft's MobEffect: a kind of status effect (speed, poison ...), named by its registry id.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** getCategory. */
    public MobEffectCategory m_19483_() {
        return category;
    }

    /** getColor. */
    public int m_19484_() {
        return color;
    }

    /** getDescriptionId: effect.<namespace>.<path> from the registry id, as the game makes it. */
    public String m_19481_() {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(this);
        return id == null ? "effect.unregistered_sadface" : "effect." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
}

// Stand-in for Minecraft's MobEffect: a kind of status effect (speed, poison ...), named by its registry id.
package net.minecraft.world.effect;

import net.minecraft.Util;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    /** getDescriptionId: effect.<namespace>.<path> from the registry id, as the game makes it. */
    public String m_19481_() {
        return Util.m_137492_("effect", ForgeRegistries.MOB_EFFECTS.getKey(this));
    }
}

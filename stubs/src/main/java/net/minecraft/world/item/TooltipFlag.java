// Stand-in for Minecraft's TooltipFlag: whether tooltips show advanced details (F3+H).
package net.minecraft.world.item;

public interface TooltipFlag {
    /** isAdvanced. */
    boolean m_7050_();
}

// Stand-in for Minecraft's LivingEntityRenderer: the class the mod's renderer mixin targets (nothing is rendered).
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer {
}

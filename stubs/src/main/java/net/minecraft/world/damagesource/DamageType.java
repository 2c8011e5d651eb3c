// Stand-in for Minecraft's DamageType: a kind of damage, by its death-message id and the hunger it costs.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}

// Stand-in for Minecraft's DamageType: a kind of damage, known by its id and tags in the damage type registry.
package net.minecraft.world.damagesource;

public class DamageType {
}

// Stand-in for Minecraft's Blocks: the vanilla blocks the stand-in itself needs.
package net.minecraft.world.level.block;

public class Blocks {
    /** AIR: what fills the stand-in's world. */
    public static final Block f_50016_ = new Block();
}

// Stand-in for Minecraft's BlockState: a block in one of its states (the stand-in's blocks have one state each).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** getBlock. */
    public Block m_60734_() {
        return block;
    }
}

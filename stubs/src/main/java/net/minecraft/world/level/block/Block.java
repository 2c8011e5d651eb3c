// Stand-in for Minecraft's Block: a kind of block, named by its registry id (the stand-in's world places none but air).
package net.minecraft.world.level.block;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Block implements ItemLike {
    private final BlockState defaultBlockState = new BlockState(this);

    public Block() {
    }

    /** asItem: the stand-in has no block items. */
    @Override
    public Item m_5456_() {
        return Items.f_41852_;
    }

    /** defaultBlockState. */
    public BlockState m_49966_() {
        return defaultBlockState;
    }

    /** getDescriptionId: block.<namespace>.<path> from the registry id. */
    public String m_7705_() {
        return Util.m_137492_("block", ForgeRegistries.BLOCKS.getKey(this));
    }

    /** getName. */
    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    /** builtInRegistryHolder: the registry's holder of this block (with its tags). */
    public Holder.Reference<Block> m_204297_() {
        return ForgeRegistries.BLOCKS.getDelegateOrThrow(this);
    }
}

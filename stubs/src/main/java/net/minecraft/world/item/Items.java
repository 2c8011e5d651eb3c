// Stand-in for Minecraft's Items: the vanilla items the stand-in itself needs.
package net.minecraft.world.item;

public class Items {
    /** AIR: the item of an empty stack. */
    public static final Item f_41852_ = new Item(new Item.Properties());
}

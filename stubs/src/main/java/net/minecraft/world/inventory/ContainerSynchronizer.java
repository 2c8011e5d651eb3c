// Stand-in for Minecraft's ContainerSynchronizer: where a server-side menu sends its changed slots (the client).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    /** sendSlotChange. */
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);
}

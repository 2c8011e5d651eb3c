// Stand-in for Minecraft's AbstractContainerMenu: an open container view whose changed slots are sent to the client.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    /** getItems: the stacks in the menu's slots, in slot order. */
    public abstract List<ItemStack> m_38927_();

    /** setSynchronizer. */
    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /** broadcastChanges: sends every slot the first time, then each slot whose stack changed since the last call. */
    public void m_38946_() {
        List<ItemStack> items = m_38927_();
        for (int slot = 0; slot < items.size(); slot++) {
            if (slot == lastSlots.size()) {
                lastSlots.add(null);
            }
            ItemStack stack = items.get(slot);
            if (lastSlots.get(slot) == null || !ItemStack.m_41728_(lastSlots.get(slot), stack)) {
                lastSlots.set(slot, stack.m_41777_());
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, slot, stack.m_41777_());
                }
            }
        }
    }
}

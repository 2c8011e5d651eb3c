// Stand-in for Minecraft's InventoryMenu: the view of a player's own inventory (its slots in inventory order; no crafting grid).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;

    public InventoryMenu(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List<ItemStack> m_38927_() {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            items.add(inventory.m_8020_(slot));
        }
        return items;
    }
}

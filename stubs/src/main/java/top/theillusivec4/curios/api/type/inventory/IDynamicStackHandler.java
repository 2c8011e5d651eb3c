// Stand-in for the Curios API's stack list of one slot type.
package top.theillusivec4.curios.api.type.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class IDynamicStackHandler {
    private final List<ItemStack> stacks;

    /**
     * Fixed size here; Curios' own handler can grow and shrink.
     */
    public IDynamicStackHandler(int size) {
        stacks = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    public int getSlots() {
        return stacks.size();
    }

    public ItemStack getStackInSlot(int index) {
        return stacks.get(index);
    }

    public void setStackInSlot(int index, ItemStack stack) {
        stacks.set(index, stack);
    }
}

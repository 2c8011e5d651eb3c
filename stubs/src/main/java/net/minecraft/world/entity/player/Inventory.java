// Stand-in for Minecraft's Inventory: a player's 36 main slots (hotbar 0-8), 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items: main inventory, 0-8 being the hotbar. */
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    /** armor: feet, legs, chest, head. */
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    /** offhand. */
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    /** selected: the hotbar slot in the main hand. */
    public int f_35977_;
    /** player. */
    public final Player f_35978_;
    private final List<List<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getSelected: the stack in the main hand. */
    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
    }

    /** getContainerSize: 36 + 4 + 1 slots. */
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    /** getItem: slots 0-35 main, 36-39 armour, 40 offhand. */
    public ItemStack m_8020_(int slot) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                return compartment.get(slot);
            }
            slot -= compartment.size();
        }
        return ItemStack.f_41583_;
    }

    /** setItem. */
    public void m_6836_(int slot, ItemStack stack) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                return;
            }
            slot -= compartment.size();
        }
    }

    /** setChanged: nothing in the stand-in listens (the player's menu compares its slots every tick). */
    public void m_6596_() {
    }

    /**
     * add: merges the stack into stacks of the same item and tag (main hand, offhand, then the main inventory), then
     * into free main slots; the given stack keeps what did not fit.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before = stack.m_41613_();
        List<Integer> slots = new ArrayList<>();
        slots.add(f_35977_);
        slots.add(40);
        for (int slot = 0; slot < f_35974_.size(); slot++) {
            slots.add(slot);
        }
        for (int slot : slots) {
            ItemStack present = m_8020_(slot);
            if (!present.m_41619_() && ItemStack.m_150942_(present, stack)) {
                int moved = Math.min(stack.m_41613_(), Math.min(present.m_41741_(), 64) - present.m_41613_());
                if (moved > 0) {
                    present.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
            if (stack.m_41619_()) {
                break;
            }
        }
        for (int slot = 0; slot < f_35974_.size() && !stack.m_41619_(); slot++) {
            if (f_35974_.get(slot).m_41619_()) {
                int moved = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), 64));
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(moved);
                f_35974_.set(slot, placed);
                stack.m_41774_(moved);
            }
        }
        return stack.m_41613_() < before;
    }

    /** save: every non-empty slot as a compound with its Slot number (0-35 main, 36-39 armour, 40 offhand). */
    public ListTag m_36026_(ListTag list) {
        for (int slot = 0; slot < m_6643_(); slot++) {
            ItemStack stack = m_8020_(slot);
            if (!stack.m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128405_("Slot", slot);
                list.add(stack.m_41739_(tag));
            }
        }
        return list;
    }

    /** load: empties the inventory and fills the saved slots. */
    public void m_36035_(ListTag list) {
        for (int slot = 0; slot < m_6643_(); slot++) {
            m_6836_(slot, ItemStack.f_41583_);
        }
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            m_6836_(tag.m_128451_("Slot"), ItemStack.m_41712_(tag));
        }
    }

    /** tick: every stack's item gets its inventory tick. */
    public void m_36068_() {
        for (List<ItemStack> compartment : compartments) {
            for (int slot = 0; slot < compartment.size(); slot++) {
                ItemStack stack = compartment.get(slot);
                if (!stack.m_41619_()) {
                    stack.m_41720_().m_6883_(stack, f_35978_.m_9236_(), f_35978_, slot, f_35977_ == slot);
                }
            }
        }
    }
}

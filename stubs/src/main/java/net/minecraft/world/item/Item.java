// Stand-in for Minecraft's Item (with Forge's attribute-modifier hook): a kind of item, its stack size and its behaviour.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final boolean edible;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.edible = properties.edible;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize. */
    public int m_41459_() {
        return maxStackSize;
    }

    /** getDescription. */
    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    /** isEdible. */
    public boolean m_41472_() {
        return edible;
    }

    /** getUseDuration: food takes 32 ticks to eat; other plain items are used at once (0). */
    public int m_8105_(ItemStack stack) {
        return edible ? 32 : 0;
    }

    /** finishUsingItem: eating takes one from the stack; other items are left as they are. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (edible) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /** getDescriptionId: item.<namespace>.<path> from the registry id, as the game makes it. */
    public String m_5524_() {
        return Util.m_137492_("item", ForgeRegistries.ITEMS.getKey(this));
    }

    /** getDescriptionId(stack). */
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** getName(stack): the stack's name when it has no custom name. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    /** builtInRegistryHolder: the registry's holder of this item (with its tags). */
    public Holder.Reference<Item> m_204114_() {
        return ForgeRegistries.ITEMS.getDelegateOrThrow(this);
    }

    /** getDefaultInstance: a stack of one. */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** inventoryTick: called each tick for every stack of this item in a player's inventory. */
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    /** isFoil: enchanted stacks glint. */
    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    /** use: food starts being eaten; another plain item does nothing when used. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (edible) {
            player.m_6672_(hand);
            return new InteractionResultHolder<>(InteractionResult.CONSUME, player.m_21120_(hand));
        }
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** appendHoverText: a plain item adds no tooltip lines. */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** Forge: the modifiers a stack gives while in the slot; a plain item gives none. */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return ImmutableMultimap.of();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private boolean edible;

        public Properties() {
        }

        /** stacksTo. */
        public Item.Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** Stand-in plumbing for food(FoodProperties): the item is food (no nutrition is kept). */
        public Item.Properties edible() {
            this.edible = true;
            return this;
        }
    }
}

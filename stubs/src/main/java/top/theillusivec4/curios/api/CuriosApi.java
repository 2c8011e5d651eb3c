// Stand-in for the Curios API entry point that compat/CuriosIntegration reaches by reflection: item registration,
// the player's slot types and each living entity's curios inventory, ticked with its player.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    /** The slot types every player has, with their slot counts. */
    private static final Map<String, Integer> SLOT_TYPES = Map.of("belt", 1, "charm", 1, "necklace", 1, "ring", 2);
    private static final Map<Item, ICurioItem> CURIOS = new LinkedHashMap<>();
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    static {
        // Curios ticks each player's curios inventory.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.PlayerTickEvent event) -> {
            ICuriosItemHandler handler = INVENTORIES.get(event.player);
            if (event.phase == TickEvent.Phase.END && handler != null) {
                handler.tick();
            }
        });
    }

    public static void registerCurio(Item item, ICurioItem curio) {
        CURIOS.put(item, curio);
    }

    /** The curio behaviour registered for a stack's item, as Curios looks it up when a stack is equipped. */
    public static Optional<ICurioItem> getCurio(ItemStack stack) {
        return Optional.ofNullable(CURIOS.get(stack.m_41720_()));
    }

    public static Map<String, SlotType> getPlayerSlots(Player player) {
        Map<String, SlotType> slots = new LinkedHashMap<>();
        SLOT_TYPES.forEach((identifier, size) -> slots.put(identifier, new SlotType(identifier, size)));
        return slots;
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        ICuriosItemHandler handler = INVENTORIES.computeIfAbsent(entity, owner -> new ICuriosItemHandler(owner, SLOT_TYPES));
        return LazyOptional.of(() -> handler);
    }

    /** A slot type: its identifier and how many stacks it holds. */
    public record SlotType(String identifier, int size) {
    }
}

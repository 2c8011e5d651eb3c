// Stand-in for the Curios API's per-entity curios inventory: one stacks handler per slot type. Putting a stack
// into a slot applies the attribute modifiers its registered curio gives for that slot, and each tick applies them
// anew when they changed, as Curios does.
package top.theillusivec4.curios.api.type.capability;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class ICuriosItemHandler {
    private final LivingEntity entity;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
    /** The modifiers applied for each slot, as its stack gave them when last applied. */
    private final Map<SlotContext, Multimap<Attribute, AttributeModifier>> applied = new HashMap<>();

    public ICuriosItemHandler(LivingEntity entity, Map<String, Integer> slotTypes) {
        this.entity = entity;
        slotTypes.keySet().stream().sorted().forEach(identifier ->
                curios.put(identifier, new ICurioStacksHandler(new IDynamicStackHandler(slotTypes.get(identifier)))));
    }

    public Map<String, ICurioStacksHandler> getCurios() {
        return curios;
    }

    public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int index = 0; index < stacks.getSlots(); index++) {
                ItemStack stack = stacks.getStackInSlot(index);
                if (!stack.m_41619_() && filter.test(stack)) {
                    return Optional.of(new SlotResult(new SlotContext(entry.getKey(), entity, index), stack));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Puts a stack into a slot when the slot type exists, has room at that index and the stack's curio allows it;
     * the old stack's modifiers are removed and the new one's applied. Returns whether it was equipped.
     */
    public boolean setStackInSlot(String identifier, int index, ItemStack stack) {
        ICurioStacksHandler handler = curios.get(identifier);
        if (handler == null || index < 0 || index >= handler.getStacks().getSlots()) {
            return false;
        }
        SlotContext context = new SlotContext(identifier, entity, index);
        if (!stack.m_41619_() && !CuriosApi.getCurio(stack).map(curio -> curio.canEquip(context, stack)).orElse(true)) {
            return false;
        }
        handler.getStacks().setStackInSlot(index, stack);
        applyModifiers(context, modifiers(context, stack));
        return true;
    }

    /** Each tick, as Curios does: a worn stack whose modifiers changed (its definition, say) has them applied anew. */
    public void tick() {
        curios.forEach((identifier, handler) -> {
            for (int index = 0; index < handler.getStacks().getSlots(); index++) {
                SlotContext context = new SlotContext(identifier, entity, index);
                Multimap<Attribute, AttributeModifier> modifiers = modifiers(context, handler.getStacks().getStackInSlot(index));
                // AttributeModifier equals by id alone, so the text (with the amounts) tells a change.
                if (!modifiers.toString().equals(String.valueOf(applied.get(context)))) {
                    applyModifiers(context, modifiers);
                }
            }
        });
    }

    private Multimap<Attribute, AttributeModifier> modifiers(SlotContext context, ItemStack stack) {
        UUID slotId = UUID.nameUUIDFromBytes((context.identifier() + "#" + context.index()).getBytes(StandardCharsets.UTF_8));
        return CuriosApi.getCurio(stack).map(curio -> curio.getAttributeModifiers(context, slotId, stack))
                .orElse(ImmutableMultimap.of());
    }

    /** The slot's modifiers applied before are removed and these applied. */
    private void applyModifiers(SlotContext context, Multimap<Attribute, AttributeModifier> modifiers) {
        Multimap<Attribute, AttributeModifier> old = applied.put(context, modifiers);
        if (old != null) {
            old.forEach((attribute, modifier) -> {
                AttributeInstance instance = entity.m_21051_(attribute);
                if (instance != null) {
                    instance.m_22120_(modifier.m_22209_());
                }
            });
        }
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = entity.m_21051_(attribute);
            if (instance != null) {
                instance.m_22120_(modifier.m_22209_());
                instance.m_22118_(modifier);
            }
        });
    }
}

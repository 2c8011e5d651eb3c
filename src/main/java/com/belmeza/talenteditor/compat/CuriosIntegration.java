/*
 * Optional bridge to the Curios mod, reached entirely through reflection and mod-list checks so
 * the mod runs without Curios present. At startup it registers a dynamic proxy as the curio
 * handler for the configured item. The proxy blocks equipping into slots a definition disallows,
 * hides Curios tooltips for configured stacks and adds CURIOS-slot attribute modifiers. At runtime
 * it lists a player's slots and answers which logical items are equipped. Definitions come from
 * the active snapshot each time, and the reflective inventory lookup is cached once in shared
 * static state.
 */
package com.belmeza.talenteditor.compat;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.ConfiguredItemSlot;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.item.ConfiguredItemModifierIds;
import com.belmeza.talenteditor.item.ModItems;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class CuriosIntegration {

    /**
     * Resolved at most once by inventoryMethod; it stays null if that lookup failed.
     */
    private static volatile Method inventoryMethod;
    /**
     * Set before the lookup runs, so a failed lookup is never retried.
     */
    private static volatile boolean lookupAttempted;

    private CuriosIntegration() {
    }

    public static boolean installed() {
        return ModList.get().isLoaded("curios");
    }

    public static void registerConfiguredItem() {
        if (!installed()) return;
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Class<?> contract = Class.forName("top.theillusivec4.curios.api.type.capability.ICurioItem");
            // The proxy implements the Curios item interface at runtime. Object methods are
            // answered here, with identity-based equals and hashCode. Every other call runs the
            // interface's default method and may then override the result.
            Object handler = Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "toString" -> "TalentEditorConfiguredCurio";
                        default -> null;
                    };
                }
                // The slot comes from the first argument. Any ItemStack argument whose definition
                // forbids that slot vetoes equipping. Otherwise the call falls through to the
                // default answer.
                if ((method.getName().equals("canEquip") || method.getName().equals("canEquipFromUse")) && args != null) {
                    String slot = args.length == 0 ? null : slotIdentifier(args[0]);
                    for (Object arg : args) if (arg instanceof ItemStack stack && !curiosEquippable(stack, slot)) return false;
                }
                if ((method.getName().equals("getSlotsTooltip") || method.getName().equals("getTagsTooltip")) && args != null) {
                    // Configured stacks get an empty tooltip list, so Curios adds no slot or tag
                    // lines for them.
                    for (Object arg : args) if (arg instanceof ItemStack stack && ConfiguredItem.definitionId(stack).isPresent()) return new ArrayList<>();
                }
                // Non-default interface methods have no implementation to call and return null.
                Object value = method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args == null ? new Object[0] : args) : null;
                // The augmented result is returned only when the call has three arguments, the
                // third is a stack and the default result is a Multimap.
                if (method.getName().equals("getAttributeModifiers") && args != null && args.length == 3
                    && args[2] instanceof ItemStack stack && value instanceof Multimap<?, ?> base) {
                    return withCuriosAttributes(base, stack, slotIdentifier(args[0]));
                }
                return value;
            });
            api.getMethod("registerCurio", Item.class, contract).invoke(null, ModItems.CONFIGURED_ITEM.get(), handler);
            TalentEditorMod.LOGGER.info("Registered configured-item Curios adapter");
        } catch (ReflectiveOperationException | LinkageError exception) {
            TalentEditorMod.LOGGER.warn("Curios configured-item registration unavailable", exception);
        }
    }

    /**
     * Accepts a plain slot name or any object with a public identifier() method returning a
     * String. Anything else, including a failed call, yields null.
     */
    private static String slotIdentifier(Object context) {
        if (context instanceof String slot) return slot;
        if (context == null) return null;
        try {
            Object value = context.getClass().getMethod("identifier").invoke(context);
            return value instanceof String slot ? slot : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * Stacks without a definition id, and ids missing from the active snapshot (the null lookup
     * empties the Optional), default to true. Only a known definition can refuse a slot.
     */
    private static boolean curiosEquippable(ItemStack stack, String slot) {
        return ConfiguredItem.definitionId(stack)
            .map(id -> TalentEditorMod.SNAPSHOTS.active().configuredItems().get(id))
            .map(definition -> definition.allowsCuriosSlot(slot)).orElse(true);
    }

    public static List<String> availablePlayerSlots(Player player) {
        if (!installed() || player == null) return List.of();
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Object value = api.getMethod("getPlayerSlots", Player.class).invoke(null, player);
            if (value instanceof Map<?, ?> slots) {
                // Only String keys are kept, sorted, so the list order is stable across calls.
                return slots.keySet().stream().filter(String.class::isInstance).map(String.class::cast).sorted().toList();
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            TalentEditorMod.LOGGER.debug("Curios player slots unavailable", exception);
        }
        return List.of();
    }

    /**
     * Adds the configured Curios-slot modifiers to the base modifiers when the stack may be worn in the slot.
     */
    @SuppressWarnings("unchecked")
    private static Multimap<Attribute, AttributeModifier> withCuriosAttributes(Multimap<?, ?> base, ItemStack stack, String slot) {
        // The base modifiers are always copied first, so a refusal or a missing definition returns
        // them unchanged.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> result = ImmutableMultimap.builder();
        result.putAll((Multimap<Attribute, AttributeModifier>) base);
        if (!curiosEquippable(stack, slot)) return result.build();
        ConfiguredItem.definitionId(stack).ifPresent(id -> {
            ConfiguredItemDefinition definition = TalentEditorMod.SNAPSHOTS.active().configuredItems().get(id);
            // Missing, disabled or unavailable definitions add nothing.
            if (definition == null || !definition.enabled() || !definition.available()) return;
            definition.attributeModifiers().stream()
                .filter(modifier -> modifier.slots().contains(ConfiguredItemSlot.CURIOS))
                .forEach(modifier -> {
                    Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(modifier.attribute());
                    // Attribute ids not present in the registry are skipped rather than failing
                    // the whole set.
                    if (attribute == null) return;
                    AttributeModifier.Operation operation = switch (modifier.operation()) {
                        case ADDITION -> AttributeModifier.Operation.ADDITION;
                        case MULTIPLY_BASE -> AttributeModifier.Operation.MULTIPLY_BASE;
                        case MULTIPLY_TOTAL -> AttributeModifier.Operation.MULTIPLY_TOTAL;
                    };
                    // The modifier id is derived from the definition id and the modifier's CURIOS
                    // identity. The name joins the definition id and modifier key: id example:ring
                    // with key speed gives "talent_editor:example:ring/speed".
                    result.put(attribute, new AttributeModifier(
                        ConfiguredItemModifierIds.create(id, modifier.modifierIdentity(ConfiguredItemSlot.CURIOS)),
                        "talent_editor:" + id + "/" + modifier.modifierKey(), modifier.amount(), operation));
                });
        });
        return result.build();
    }

    /** Returns whether the player has a logical item equipped, using Curios' public item predicate. */
    public static boolean hasEquipped(ServerPlayer player, ResourceLocation itemId) {
        if (!installed()) return false;

        // Ids of configured items go through the full enumeration, so slot restrictions apply.
        // Other ids use Curios' own search below.
        if (TalentEditorMod.SNAPSHOTS.active().configuredItems().containsKey(itemId)) {
            return equippedLogicalIds(player).contains(itemId);
        }
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        try {
            Method method = inventoryMethod();
            if (method == null) return false;
            Object lazy = method.invoke(null, player);
            // The inventory lookup returns a lazy holder whose resolve() yields an Optional; if it
            // is empty, the player has no curios inventory and the answer is false.
            Object resolved = lazy.getClass().getMethod("resolve").invoke(lazy);
            if (!(resolved instanceof Optional<?> optional) || optional.isEmpty()) return false;
            Object handler = optional.orElseThrow();
            Method find = handler.getClass().getMethod("findFirstCurio", Predicate.class);
            // A configured stack matches only on its definition id; a plain stack matches the
            // registry item, and if the id names no registered item, no plain stack matches.
            Predicate<ItemStack> predicate = stack -> ConfiguredItem.definitionId(stack)
                .map(itemId::equals).orElseGet(() -> item != null && stack.m_150930_(item));
            Object result = find.invoke(handler, predicate);
            return result instanceof Optional<?> found && found.isPresent();
        } catch (ReflectiveOperationException | LinkageError exception) {
            TalentEditorMod.LOGGER.debug("Curios equipment query unavailable", exception);
            return false;
        }
    }

    /** Enumerates equipped Talent Editor logical item identities across every Curios slot and stack. */
    public static Set<ResourceLocation> equippedLogicalIds(ServerPlayer player) {
        if (!installed()) return Set.of();
        try {
            Method method = inventoryMethod();
            if (method == null) return Set.of();
            Object lazy = method.invoke(null, player);
            Object resolved = lazy.getClass().getMethod("resolve").invoke(lazy);
            if (!(resolved instanceof Optional<?> optional) || optional.isEmpty()) return Set.of();
            Object handler = optional.orElseThrow();
            // A LinkedHashSet merges the same item worn in several slots into one entry.
            LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
            Object slots = handler.getClass().getMethod("getCurios").invoke(handler);
            if (!(slots instanceof Map<?, ?> handlers)) return Set.of();
            for (Map.Entry<?, ?> entry : handlers.entrySet()) {
                // Entries with non-String keys are skipped because slot checks need the slot name.
                if (!(entry.getKey() instanceof String slot)) continue;
                Object stacks = entry.getValue().getClass().getMethod("getStacks").invoke(entry.getValue());
                Method getSlots = stacks.getClass().getMethod("getSlots");
                Method getStack = stacks.getClass().getMethod("getStackInSlot", int.class);
                int count = (int) getSlots.invoke(stacks);
                for (int index = 0; index < count; index++) {
                    Object value = getStack.invoke(stacks, index);
                    // A stack counts only if its definition allows the slot it sits in, so items
                    // placed in disallowed slots are not reported.
                    if (value instanceof ItemStack stack && curiosEquippable(stack, slot)) {
                        ConfiguredItem.definitionId(stack).ifPresent(result::add);
                    }
                }
            }
            // Returned as an unmodifiable copy so callers cannot change the result.
            return Set.copyOf(result);
        } catch (ReflectiveOperationException | LinkageError exception) {
            TalentEditorMod.LOGGER.debug("Curios equipped-item enumeration unavailable", exception);
            return Set.of();
        }
    }

    /**
     * Double-checked lookup: the volatile flag lets later calls skip the lock. Inside the lock the
     * flag is checked again so only one thread performs the reflective lookup.
     */
    private static Method inventoryMethod() {
        if (lookupAttempted) return inventoryMethod;
        synchronized (CuriosIntegration.class) {
            if (lookupAttempted) return inventoryMethod;
            lookupAttempted = true;
            try {
                Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                inventoryMethod = api.getMethod("getCuriosInventory", LivingEntity.class);
            } catch (ReflectiveOperationException | LinkageError exception) {
                TalentEditorMod.LOGGER.warn("Curios is loaded but its inventory API could not be linked");
            }
            return inventoryMethod;
        }
    }
}

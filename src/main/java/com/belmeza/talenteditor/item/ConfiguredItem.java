/*
 * Item class and tag helpers that copy a configured item definition from the active runtime
 * snapshot onto stacks. create and applyDefinition stamp a stack with the definition id, glint,
 * model data, name, lore, precomputed attribute modifiers and the snapshot revision. Server
 * inventory ticks call refreshDefinition, which rewrites that data whenever the stored revision
 * differs from the active one. Glint and attribute modifiers are read back from the stack, while
 * use, tooltips and equipped-id lookups resolve the id against the active snapshot; the talent
 * book and talent point items map to fixed ids without any tag.
 */
package com.belmeza.talenteditor.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.compat.CuriosIntegration;
import com.belmeza.talenteditor.domain.AttributeOperation;
import com.belmeza.talenteditor.domain.ConfiguredItemAttributeModifier;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.ConfiguredItemSlot;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class ConfiguredItem extends Item {
    /**
     * Tag keys that writers and readers below share; renaming one leaves existing stacks with data
     * nothing reads.
     */
    public static final String DEFINITION_TAG = "TalentEditorDefinition";
    public static final String GLINT_TAG = "TalentEditorGlint";
    public static final String ATTRIBUTE_MODIFIERS_TAG = "TalentEditorAttributeModifiers";
    public static final String REVISION_TAG = "TalentEditorRevision";

    public ConfiguredItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Picks the dedicated book or point item for the two system ids and the generic item
     * otherwise. It clamps the count to between 1 and the item's maximum stack size (0 becomes 1,
     * 100 becomes 64 for a 64-stack item). It then stamps the active revision, so the first
     * inventory tick finds the stack current.
     */
    public static ItemStack create(ConfiguredItemDefinition definition, int count) {
        Item item =
                definition.id().equals(ModItems.TALENT_BOOK_ID) ? ModItems.TALENT_BOOK.get() :
                        definition.id().equals(ModItems.TALENT_POINT_ID) ? ModItems.TALENT_POINT.get() :
                                ModItems.CONFIGURED_ITEM.get();
        ItemStack stack = new ItemStack(item, Math.max(1, Math.min(item.m_41459_(), count)));
        applyDefinition(stack, definition, TalentEditorMod.SNAPSHOTS.active().revision());
        return stack;
    }

    /**
     * True only for the two ids that have their own registered items.
     */
    public static boolean isSystemDefinitionId(ResourceLocation id) {
        return ModItems.TALENT_BOOK_ID.equals(id) || ModItems.TALENT_POINT_ID.equals(id);
    }

    /**
     * Overwrites every configured field on the stack's tag, creating the tag if absent. Values a
     * definition may omit are removed rather than left in place, so reapplying a changed
     * definition clears custom model data (when not positive) and lore (when the description is
     * empty) left by an earlier revision.
     */
    static void applyDefinition(
            ItemStack stack,
            ConfiguredItemDefinition definition,
            long revision) {
        CompoundTag root = stack.m_41784_();
        root.m_128359_(DEFINITION_TAG, definition.id().toString());
        root.m_128379_(GLINT_TAG, definition.glint());
        root.m_128356_(REVISION_TAG, revision);
        if (definition.customModelData() > 0) {
            root.m_128405_("CustomModelData", definition.customModelData());
        } else {
            root.m_128473_("CustomModelData");
        }
        stack.m_41714_(definition.name().component());

        CompoundTag display = stack.m_41698_("display");
        if (!definition.description().isEmpty()) {
            ListTag lore = new ListTag();
            definition.description().forEach(line ->
                    lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line.component()))));
            display.m_128365_("Lore", lore);
        } else {
            display.m_128473_("Lore");
        }
        writeAttributeModifiers(root, definition);
    }

    /**
     * The book and point items answer with their fixed ids even without a tag. The generic item
     * needs a tag, and a stored id that fails to parse yields empty instead of throwing.
     */
    public static Optional<ResourceLocation> definitionId(ItemStack stack) {
        if (stack.m_150930_(ModItems.TALENT_BOOK.get())) {
            return Optional.of(ModItems.TALENT_BOOK_ID);
        }
        if (stack.m_150930_(ModItems.TALENT_POINT.get())) {
            return Optional.of(ModItems.TALENT_POINT_ID);
        }
        if (!stack.m_150930_(ModItems.CONFIGURED_ITEM.get()) || !stack.m_41782_()) {
            return Optional.empty();
        }
        return Optional.ofNullable(ResourceLocation.m_135820_(stack.m_41783_().m_128461_(DEFINITION_TAG)));
    }

    /**
     * Checks the main hand, then the offhand, then the armor slots, then adds Curios-reported ids.
     * The Curios ids skip the snapshot and mainhand-only checks used for the other slots.
     * Duplicates collapse, and the returned copy cannot be modified.
     */
    public static Set<ResourceLocation> equippedDefinitionIds(ServerPlayer player) {
        LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
        addTriggerSource(result, player.m_21205_(), true);
        addTriggerSource(result, player.m_21206_(), false);
        for (ItemStack stack : player.m_6168_()) {
            addTriggerSource(result, stack, false);
        }
        result.addAll(CuriosIntegration.equippedLogicalIds(player));
        return Set.copyOf(result);
    }

    /**
     * Adds an id only while the active snapshot still has its definition. A mainhand-only
     * definition held in the offhand or worn as armor adds nothing.
     */
    private static void addTriggerSource(
            Set<ResourceLocation> result,
            ItemStack stack,
            boolean mainhand) {
        definitionId(stack).ifPresent(id -> {
            ConfiguredItemDefinition definition = TalentEditorMod.SNAPSHOTS.active()
                    .configuredItems().get(id);
            if (definition != null && (!definition.mainhandOnly() || mainhand)) {
                result.add(id);
            }
        });
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return configuredFoil(stack) || super.m_5812_(stack);
    }

    /**
     * Appends the modifiers stored on the stack to those the base item supplies for the slot.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(
            EquipmentSlot slot,
            ItemStack stack) {
        return configuredAttributeModifiers(super.getAttributeModifiers(slot, stack), slot, stack);
    }

    static boolean configuredFoil(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(GLINT_TAG);
    }

    /**
     * Reads the list that writeAttributeModifiers stored, not the live definition, so bonuses
     * follow the last refresh. An entry is kept only when its Slot matches the queried slot's
     * name, its Attribute parses and is registered, it has an Id, and its Operation maps; any
     * other entry is skipped without error. A stack with no tag gets only the base modifiers.
     */
    static Multimap<Attribute, AttributeModifier> configuredAttributeModifiers(
            Multimap<Attribute, AttributeModifier> base,
            EquipmentSlot slot,
            ItemStack stack) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> result = ImmutableMultimap.builder();
        result.putAll(base);
        CompoundTag root = stack.m_41783_();
        if (root == null) {
            return result.build();
        }
        // 10 is the compound tag type id
        ListTag modifiers = root.m_128437_(ATTRIBUTE_MODIFIERS_TAG, 10);
        for (int index = 0; index < modifiers.size(); index++) {
            CompoundTag modifier = modifiers.m_128728_(index);
            if (!slot.m_20751_().equals(modifier.m_128461_("Slot"))) {
                continue;
            }
            ResourceLocation attributeId = ResourceLocation.m_135820_(modifier.m_128461_("Attribute"));
            Attribute attribute = attributeId == null ? null : ForgeRegistries.ATTRIBUTES.getValue(attributeId);
            if (attribute == null || !modifier.m_128403_("Id")) {
                continue;
            }
            AttributeModifier.Operation operation =
                    operation(modifier.m_128461_("Operation"));
            if (operation != null) {
                result.put(attribute, new AttributeModifier(
                        modifier.m_128342_("Id"),
                        modifier.m_128461_("Name"),
                        modifier.m_128459_("Amount"),
                        operation));
            }
        }
        return result.build();
    }

    /**
     * On the client, any stack with a definition id reports success without running anything. The
     * server looks the definition up in the active snapshot and reports success only when
     * ConfiguredItemUseRuntime.use applied something. A missing definition or a non-ServerPlayer
     * passes.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(
            Level level,
            Player player,
            InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_()) {
            return definitionId(stack).isPresent()
                    ? InteractionResultHolder.m_19092_(stack, true)
                    : InteractionResultHolder.m_19098_(stack);
        }
        Optional<ResourceLocation> id = definitionId(stack);
        if (id.isEmpty() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        ConfiguredItemDefinition definition = TalentEditorMod.SNAPSHOTS.active()
                .configuredItems().get(id.orElseThrow());
        return definition != null && ConfiguredItemUseRuntime.use(serverPlayer, stack, definition)
                ? InteractionResultHolder.m_19092_(stack, false)
                : InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_6883_(
            ItemStack stack,
            Level level,
            Entity entity,
            int slot,
            boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (level.m_5776_()) {
            return;
        }
        refreshDefinition(stack);
    }

    /**
     * Does nothing when the stored revision already equals the active one. Otherwise, for example
     * stored 4 and active 5, the definition is reapplied and stamped 5. If the definition is gone,
     * the modifier list is emptied and the revision is stamped so later ticks stop retrying; name
     * and lore stay as they were. A stack with no tag changes only if its id resolves, and without
     * a tag only book and point stacks have an id.
     */
    static void refreshDefinition(ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        if (root != null && root.m_128454_(REVISION_TAG) == snapshot.revision()) {
            return;
        }
        Optional<ConfiguredItemDefinition> definition =
                definitionId(stack).map(snapshot.configuredItems()::get);
        if (definition.isPresent()) {
            applyDefinition(stack, definition.orElseThrow(), snapshot.revision());
        } else if (root != null) {
            root.m_128365_(ATTRIBUTE_MODIFIERS_TAG, new ListTag());
            root.m_128356_(REVISION_TAG, snapshot.revision());
        }
    }

    /**
     * Adds a gray Curios slot line only for Curios-equippable definitions that are not
     * mainhand-only and have at least one slot. An id with no definition in the snapshot adds no
     * slot line. Advanced tooltips also get a dark gray line with the raw id.
     */
    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        definitionId(stack)
                .map(id -> TalentEditorMod.SNAPSHOTS.active().configuredItems().get(id))
                .filter(definition -> definition.curiosEquippable()
                        && !definition.mainhandOnly()
                        && !definition.curiosSlots().isEmpty())
                .ifPresent(definition -> tooltip.add(Component.m_237110_(
                        "item.talent_editor.configured_item.curios_slots",
                        String.join(", ", definition.curiosSlots().stream()
                                .map(ConfiguredItem::curiosSlotName)
                                .toList())).m_130940_(ChatFormatting.GRAY)));
        if (flag.m_7050_()) {
            definitionId(stack).ifPresent(id ->
                    tooltip.add(Component.m_237113_("Definition: " + id)
                            .m_130940_(ChatFormatting.DARK_GRAY)));
        }
    }

    /**
     * Falls back to the raw slot name when the lookup returns its own key, as it does for an
     * untranslated key; for example, "ring" is looked up as "curios.identifier.ring".
     */
    private static String curiosSlotName(String slot) {
        String key = "curios.identifier." + slot;
        String translated = Component.m_237115_(key).getString();
        return translated.equals(key) ? slot : translated;
    }

    /**
     * Writes one entry per configured modifier and slot. A disabled or unavailable definition
     * writes an empty list, which removes its bonuses. Each Id is derived from the definition id
     * and the per-slot identity, so a modifier keeps the same UUID in the same slot on every
     * rewrite.
     */
    private static void writeAttributeModifiers(
            CompoundTag root,
            ConfiguredItemDefinition definition) {
        ListTag list = new ListTag();
        if (definition.enabled() && definition.available()) {
            for (ConfiguredItemAttributeModifier configured : definition.attributeModifiers()) {
                for (ConfiguredItemSlot slot : configured.slots()) {
                    // Curios-slot modifiers get no stored entry, so getAttributeModifiers never
                    // returns them.
                    if (slot == ConfiguredItemSlot.CURIOS) {
                        continue;
                    }
                    CompoundTag modifier = new CompoundTag();
                    modifier.m_128359_("Attribute", configured.attribute().toString());
                    modifier.m_128347_("Amount", configured.amount());
                    modifier.m_128359_("Operation", configured.operation().name());
                    modifier.m_128359_("Slot", slot.equipmentSlot().m_20751_());
                    modifier.m_128359_("Name", "talent_editor:" + definition.id()
                            + "/" + configured.modifierKey());
                    modifier.m_128362_("Id", ConfiguredItemModifierIds.create(
                            definition.id(), configured.modifierIdentity(slot)));
                    list.add(modifier);
                }
            }
        }
        root.m_128365_(ATTRIBUTE_MODIFIERS_TAG, list);
    }

    /**
     * A name that AttributeOperation.parse rejects with IllegalArgumentException yields null, and
     * the caller then skips that entry.
     */
    @Nullable
    private static AttributeModifier.Operation operation(String name) {
        try {
            return switch (AttributeOperation.parse(name)) {
                case ADDITION -> AttributeModifier.Operation.ADDITION;
                case MULTIPLY_BASE -> AttributeModifier.Operation.MULTIPLY_BASE;
                case MULTIPLY_TOTAL -> AttributeModifier.Operation.MULTIPLY_TOTAL;
            };
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}

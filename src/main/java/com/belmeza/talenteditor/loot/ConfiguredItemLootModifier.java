/*
 * Global loot modifier that appends configured items to generated loot. For the queried table it
 * gathers the active snapshot's exact-table bindings plus any pattern bindings whose rule matches
 * that table. It rolls them with ConfiguredItemLootSelector against a context built from the
 * LootContext and turns each roll into stacks through ConfiguredItem.create. The codec carries
 * only the standard conditions.
 */
package com.belmeza.talenteditor.loot;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;

public final class ConfiguredItemLootModifier extends LootModifier {
    private static final Codec<ConfiguredItemLootModifier> CODEC_INSTANCE = RecordCodecBuilder.create(instance -> LootModifier
            .codecStart(instance)
            .apply(instance, ConfiguredItemLootModifier::new));

    public static final Supplier<Codec<ConfiguredItemLootModifier>> CODEC = () -> CODEC_INSTANCE;

    ConfiguredItemLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        ResourceLocation table = context.getQueriedLootTableId();
        // Without a table id neither exact nor pattern lookup can run, so loot passes through
        // unchanged.
        if (table == null) {
            return generatedLoot;
        }
        // The snapshot is read once, so the bindings and definitions used below come from the same
        // snapshot.
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        List<ConfiguredItemLootBinding> exactBindings =
                snapshot.configuredItemLootByTable().getOrDefault(table, List.of());
        List<ConfiguredItemLootBinding> patternBindings = snapshot.configuredItemLootPatterns();
        if (exactBindings.isEmpty() && patternBindings.isEmpty()) {
            return generatedLoot;
        }
        // Exact bindings come first, then matching patterns in their stored order; the selector
        // rolls in list order, which fixes how random draws are consumed.
        ArrayList<ConfiguredItemLootBinding> bindings = new ArrayList<>(exactBindings.size() + patternBindings.size());
        bindings.addAll(exactBindings);
        patternBindings.stream()
                .filter(binding -> binding.rule().matchesTable(table))
                .forEach(bindings::add);
        for (ConfiguredItemLootSelector.Roll roll : ConfiguredItemLootSelector.roll(
                bindings, runtimeContext(context), context.m_230907_())) {
            ConfiguredItemDefinition definition = snapshot.configuredItems().get(roll.itemId());
            // Rolls for unknown, disabled or unavailable definitions are dropped without producing
            // stacks.
            if (definition == null || !definition.enabled() || !definition.available()) {
                continue;
            }
            // Each pass subtracts the created stack's m_41613_() from what is left. A roll of 100
            // whose stacks report 64 and then 36 therefore becomes two stacks.
            int remaining = roll.count();
            while (remaining > 0) {
                ItemStack stack = ConfiguredItem.create(definition, remaining);
                remaining -= stack.m_41613_();
                generatedLoot.add(stack);
            }
        }
        return generatedLoot;
    }

    /**
     * Builds the selector's context from the level's dimension key, entity views for the two
     * LootContextParams entries and the context's luck.
     */
    private static ConfiguredItemLootContext runtimeContext(LootContext context) {
        return new ConfiguredItemLootContext(
                Optional.of(context.m_78952_().m_46472_().m_135782_()),
                entityView(context.m_78953_(LootContextParams.f_81455_)),
                entityView(context.m_78953_(LootContextParams.f_81458_)),
                context.m_78945_()
        );
    }

    /**
     * A null entity, or a type with no registry key, gives an empty view, which fails any rule
     * that filters on entities. Otherwise the view carries the type id and every tag id of that
     * type.
     */
    private static Optional<ConfiguredItemLootContext.EntityView> entityView(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (type == null) {
            return Optional.empty();
        }
        Set<ResourceLocation> tags = entity.m_6095_().m_204041_().m_203616_()
                .map(tag -> tag.f_203868_())
                .collect(Collectors.toUnmodifiableSet());
        return Optional.of(new ConfiguredItemLootContext.EntityView(type, tags));
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}

/*
 * Lets a player turn owned talents, counters and inventory items into a new talent. check
 * validates a target in a fixed order and returns the first failing status. synthesize re-runs
 * check, plans which inventory slots supply the items, applies the talent and counter changes to
 * player data, then takes the items, fires presentation hooks, refreshes attributes and, if asked,
 * syncs the client. synthesizeReady repeats this with the first ready recipe from a list cached
 * per active snapshot. Its public entry points that change state are synchronized.
 */
package com.belmeza.talenteditor.synthesis;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.SynthesisDefinition;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.player.PlayerTalentData;
import com.belmeza.talenteditor.player.TalentCapabilities;
import com.belmeza.talenteditor.runtime.ConditionEvaluator;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import com.belmeza.talenteditor.runtime.TalentAttributeRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class TalentSynthesisService {
    /**
     * The snapshot recipeIds was last built from; it is compared by identity to notice when a new
     * snapshot becomes active.
     */
    private RuntimeSnapshot recipeSnapshot;

    private List<ResourceLocation> recipeIds = List.of();

    private List<ResourceLocation> recipes() {
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        // Rebuilds only when the active snapshot object changes. The list holds enabled, available
        // talents whose synthesis is enabled, sorted by id string, so recipes are always tried in
        // the same order.
        if (snapshot != recipeSnapshot) {
            recipeIds = snapshot.talents().values().stream()
                    .filter(TalentDefinition::enabled)
                    .filter(TalentDefinition::available)
                    .filter(talent -> talent.synthesis().enabled())
                    .map(TalentDefinition::id)
                    .sorted(Comparator.comparing(ResourceLocation::toString))
                    .toList();
            recipeSnapshot = snapshot;
        }
        return recipeIds;
    }

    public synchronized int synthesizeReady(ServerPlayer player, int maximum) {
        // Clamps the request to 0..256: maximum -5 gives 0 and the loop never runs, while 1000
        // gives 256.
        int limit = Math.max(0, Math.min(256, maximum));
        int synthesized = 0;
        while (synthesized < limit && !recipes().isEmpty()) {
            // A new context each round reflects the items and data changed by the previous
            // synthesis; within one round every recipe check shares it.
            ConditionEvaluator.Context context = ConditionEvaluator.context(player);
            // Talents already owned fail check with ALREADY_OWNED, so each round moves on past
            // targets synthesized earlier.
            ResourceLocation ready = recipes().stream()
                    .filter(id -> check(player, id, () -> context).successful())
                    .findFirst()
                    .orElse(null);
            if (ready == null) {
                break;
            }
            SynthesisResult result = synthesize(player, ready, false);
            // A failed synthesis ends the whole batch rather than skipping to the next ready
            // recipe.
            if (!result.successful()) {
                break;
            }
            synthesized++;
        }
        // Syncs once for the batch; the inner synthesize calls pass false, so the client is not
        // updated for each talent.
        if (synthesized > 0) {
            syncResult(player);
        }
        return synthesized;
    }

    public SynthesisResult check(ServerPlayer player, ResourceLocation targetId) {
        return check(player, targetId, () -> ConditionEvaluator.context(player));
    }

    /**
     * Checks run in this order: target exists, target enabled and available, synthesis enabled,
     * player data present, target not owned, acquire condition, consumed talents, counters, items.
     * The context supplier is called only after the earlier checks pass, so an unknown or owned
     * target never builds a context.
     */
    private SynthesisResult check(
            ServerPlayer player,
            ResourceLocation targetId,
            Supplier<ConditionEvaluator.Context> contextSupplier
    ) {
        TalentDefinition target = TalentEditorMod.SNAPSHOTS.active().talents().get(targetId);
        if (target == null) {
            return SynthesisResult.failed(SynthesisResult.Status.TARGET_NOT_FOUND, targetId);
        }
        if (!target.enabled() || !target.available()) {
            return SynthesisResult.failed(SynthesisResult.Status.TARGET_UNAVAILABLE, targetId);
        }
        SynthesisDefinition synthesis = target.synthesis();
        if (!synthesis.enabled()) {
            return SynthesisResult.failed(SynthesisResult.Status.NOT_SYNTHESIZABLE, targetId);
        }

        PlayerTalentData data = player.getCapability(TalentCapabilities.PLAYER_TALENTS).resolve().orElse(null);
        if (data == null) {
            return SynthesisResult.failed(SynthesisResult.Status.PLAYER_DATA_UNAVAILABLE, targetId);
        }
        if (data.contains(targetId)) {
            return SynthesisResult.failed(SynthesisResult.Status.ALREADY_OWNED, targetId);
        }

        ConditionEvaluator.Context context = contextSupplier.get();
        if (!ConditionEvaluator.test(target.acquireCondition(), context)) {
            return SynthesisResult.failed(SynthesisResult.Status.REQUIREMENTS_NOT_MET, targetId);
        }
        for (ResourceLocation talent : synthesis.consumeTalents()) {
            if (!data.contains(talent)) {
                return SynthesisResult.failed(SynthesisResult.Status.MISSING_TALENT, targetId, talent);
            }
        }
        for (Map.Entry<ResourceLocation, Long> cost : synthesis.consumeCounters().entrySet()) {
            // The comparison is strict, so holding exactly the cost passes: a counter of 5 against
            // a cost of 5 is enough.
            if (data.counter(cost.getKey()) < cost.getValue()) {
                return SynthesisResult.failed(SynthesisResult.Status.MISSING_COUNTER, targetId, cost.getKey());
            }
        }
        // Item totals come from the context; in synthesizeReady that context is shared by every
        // recipe checked in the same round.
        Map<ResourceLocation, Integer> itemCounts = context.itemCounts();
        for (Map.Entry<ResourceLocation, Integer> cost : synthesis.consumeItems().entrySet()) {
            if (itemCounts.getOrDefault(cost.getKey(), 0) < cost.getValue()) {
                return SynthesisResult.failed(SynthesisResult.Status.MISSING_ITEM, targetId, cost.getKey());
            }
        }
        return SynthesisResult.success(targetId);
    }

    public synchronized SynthesisResult synthesize(ServerPlayer player, ResourceLocation targetId) {
        return synthesize(player, targetId, true);
    }

    private SynthesisResult synthesize(
            ServerPlayer player,
            ResourceLocation targetId,
            boolean synchronize
    ) {
        // This calls the public check, which builds its own context, so targets chosen by
        // synthesizeReady are checked again against fresh state.
        SynthesisResult checked = check(player, targetId);
        if (!checked.successful()) {
            return checked;
        }
        // Reads the active snapshot again after check; if it changed in between, the target may no
        // longer exist.
        TalentDefinition target = TalentEditorMod.SNAPSHOTS.active().talents().get(targetId);
        if (target == null) {
            return SynthesisResult.failed(SynthesisResult.Status.TARGET_NOT_FOUND, targetId);
        }
        PlayerTalentData data = player.getCapability(TalentCapabilities.PLAYER_TALENTS)
                .resolve()
                .orElse(null);
        if (data == null) {
            return SynthesisResult.failed(SynthesisResult.Status.PLAYER_DATA_UNAVAILABLE, targetId);
        }

        SynthesisDefinition synthesis = target.synthesis();
        // Items are planned before player data changes, so a shortfall returns MISSING_ITEM, with
        // no detail id, and leaves talents and counters untouched.
        List<SlotConsumption> itemPlan = planItems(player.m_150109_(), synthesis.consumeItems());
        if (itemPlan == null) {
            return SynthesisResult.failed(SynthesisResult.Status.MISSING_ITEM, targetId);
        }

        // The LinkedHashSet drops duplicate talent ids but keeps their listed order for the
        // removal hooks below.
        Set<ResourceLocation> consumedTalents = new LinkedHashSet<>(synthesis.consumeTalents());
        // A false return is reported as PLAYER_DATA_UNAVAILABLE; no items have been taken at this
        // point.
        if (!data.applySynthesis(targetId, consumedTalents, synthesis.consumeCounters())) {
            return SynthesisResult.failed(SynthesisResult.Status.PLAYER_DATA_UNAVAILABLE, targetId);
        }

        consumedTalents.stream()
                .map(TalentEditorMod.SNAPSHOTS.active().talents()::get)
                .filter(Objects::nonNull)
                .forEach(consumed -> TalentEditorMod.PRESENTATIONS.removed(player, consumed));
        // Items are taken only after player data accepted the synthesis, following the planned
        // slot and count pairs.
        itemPlan.forEach(consumption ->
                player.m_150109_().m_8020_(consumption.slot()).m_41774_(consumption.count()));
        player.m_150109_().m_6596_();

        TalentEditorMod.PRESENTATIONS.acquired(player, target, true);
        TalentAttributeRuntime.refresh(player);
        if (synchronize) {
            syncResult(player);
        }
        return SynthesisResult.success(targetId);
    }

    /**
     * Runs once per synthesize(player, id) call, or once per synthesizeReady batch that produced
     * at least one talent.
     */
    private static void syncResult(ServerPlayer player) {
        player.f_36095_.m_38946_();
        EditorNetwork.sendPlayerState(player, false);
    }

    /**
     * Builds a greedy plan: for each cost, slots are scanned in index order and drained until the
     * cost is met. For a cost of 10 with matching slots holding 4 and 8, the plan is 4 from the
     * first and 6 from the second. Returns null as soon as any cost cannot be covered, so a
     * partial plan is never returned.
     */
    private static List<SlotConsumption> planItems(
            Inventory inventory,
            Map<ResourceLocation, Integer> costs
    ) {
        ArrayList<SlotConsumption> plan = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Integer> cost : costs.entrySet()) {
            int remaining = cost.getValue();
            for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (stack.m_41619_() || !matchesItem(stack, cost.getKey())) continue;
                int taken = Math.min(remaining, stack.m_41613_());
                plan.add(new SlotConsumption(slot, taken));
                remaining -= taken;
            }
            if (remaining > 0) {
                return null;
            }
        }
        return List.copyOf(plan);
    }

    /**
     * A configured item matches only by its definition id and does not fall back to its item's
     * registry key; only stacks without a definition id are matched by registry key.
     */
    private static boolean matchesItem(ItemStack stack, ResourceLocation id) {
        return ConfiguredItem.definitionId(stack)
                .map(id::equals)
                .orElseGet(() -> id.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
    }

    private record SlotConsumption(int slot, int count) {
    }
}

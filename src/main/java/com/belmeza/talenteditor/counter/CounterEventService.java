/*
 * Counts per-player counter progress from gameplay events and per-tick updates, then batches the
 * results into client syncs. record (for events) and recordSingle (for PLAY_TIME rules) take rules
 * from the active snapshot and check them with CounterRuleEngine. When a rule changes a value,
 * they store it through PlayerTalents, stamp lastAcceptedTicks for cooldowns, mark the counter
 * dirty and fire COUNTER_CHANGED. playerTick runs movement recording, periodic resets and
 * PLAY_TIME rules, and then flushIfDue, which throttles sends to SYNC_INTERVAL_TICKS and
 * FULL_SYNC_INTERVAL_TICKS. All per-player maps are keyed by UUID and cleared together by
 * removePlayer; reset rule lists are cached per snapshot revision.
 */
package com.belmeza.talenteditor.counter;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.CounterEventType;
import com.belmeza.talenteditor.domain.CounterResetTrigger;
import com.belmeza.talenteditor.domain.CounterRuleDefinition;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.player.PlayerTalents;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import com.belmeza.talenteditor.runtime.TalentEventTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class CounterEventService {

    /**
     * Minimum gap in ticks between counter-progress sends for one player.
     */
    private static final long SYNC_INTERVAL_TICKS = 20L;
    /**
     * Minimum gap between full player-state sends, measured from the first markDirty after the
     * previous full send.
     */
    private static final long FULL_SYNC_INTERVAL_TICKS = 100L;
    /**
     * Last position seen for a player; the dimension is kept so that a dimension change can be
     * treated as no movement.
     */
    private record MovementSample(ResourceLocation dimension, double x, double z) {}

    /**
     * Per player and per counter, the gameTime of the last change a rule actually applied;
     * coolingDown reads it and resetCounter clears it.
     */
    private final Map<UUID, Map<ResourceLocation, Long>> lastAcceptedTicks = new HashMap<>();
    /**
     * Counters changed since the last progress send; the whole entry is removed after a send, so
     * the next markDirty starts a new set.
     */
    private final Map<UUID, Set<ResourceLocation>> dirtyCounters = new HashMap<>();
    /**
     * Players whose full state must be resent; lastFullSyncTicks is stamped when a player is first
     * added here.
     */
    private final Set<UUID> fullStateDirty = new HashSet<>();
    private final Map<UUID, Long> lastSyncTicks = new HashMap<>();
    private final Map<UUID, Long> lastFullSyncTicks = new HashMap<>();
    private final Map<UUID, MovementSample> movementSamples = new HashMap<>();
    /**
     * A Long.MIN_VALUE start makes the first refreshResetRules call rebuild the lists.
     */
    private long resetRuleRevision = Long.MIN_VALUE;
    private List<CounterRuleDefinition> loginResetRules = List.of();
    private List<CounterRuleDefinition> deathResetRules = List.of();
    private List<CounterRuleDefinition> periodicResetRules = List.of();

    public void record(CounterEventType event, ServerPlayer player, Entity relatedEntity, ItemStack relatedItem, DamageSource damageSource, double eventAmount) {
        List<CounterRuleDefinition> rules = TalentEditorMod.SNAPSHOTS.active().countersByEvent().get(event);
        if (rules == null || rules.isEmpty()) {
            return;
        }
        // The context is built once per event and shared by every rule for that event type.
        CounterRuleEngine.EventContext context = context(player, relatedEntity, relatedItem, damageSource);
        // gameTime is the clock for cooldown stamps and sync throttling.
        long gameTime = player.m_284548_().m_46467_();
        for (CounterRuleDefinition rule : rules) {
            if (!CounterRuleEngine.matches(rule, context)
                    || coolingDown(player.m_20148_(), rule, gameTime)) {
                continue;
            }
            long current = PlayerTalents.counter(player, rule.id());
            long next = CounterRuleEngine.nextValue(rule, current, eventAmount);
            // An unchanged value (already at maximum, or a zero increment) skips the cooldown
            // stamp, the dirty mark and the trigger, so a maxed counter never restarts its
            // cooldown.
            if (next == current) {
                continue;
            }
            PlayerTalents.setCounter(player, rule.id(), next);
            // The stamp is only written for accepted changes, so coolingDown measures from the
            // last real increase.
            lastAcceptedTicks.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>())
                    .put(rule.id(), gameTime);
            markDirty(player.m_20148_(), rule.id(), gameTime);
            // The trigger gets the new counter value as its amount.
            TalentEditorMod.TRIGGERS.fireAmount(
                    TalentEventTypes.COUNTER_CHANGED, player, relatedEntity, damageSource, next);
        }
    }

    public void playerTick(ServerPlayer player) {
        long gameTime = player.m_284548_().m_46467_();
        // Called on every tick, even when no rule uses movement, so the stored sample stays
        // current; the first tick for a player yields zero.
        double movementDistance = movementDistance(player);
        if (movementDistance > 0.0D) {
            record(CounterEventType.MOVE_DISTANCE, player, null, ItemStack.f_41583_, null, movementDistance);
            TalentEditorMod.TRIGGERS.fireMovement(player, movementDistance);
        }
        long lifecycleTick = PlayerTalents.advanceCounterLifecycleTick(player);
        // Refreshed before periodicResetRules is read, so a snapshot swap takes effect on the same
        // tick.
        refreshResetRules();
        if (lifecycleTick > 0L) {
            for (CounterRuleDefinition rule : periodicResetRules) {
                // Short-circuit order means resetCounter runs only when the reset is due, and the
                // counter is marked dirty only if it was non-zero.
                if (rule.periodicResetDue(lifecycleTick)
                        && resetCounter(player, rule.id())) {
                    markDirty(player.m_20148_(), rule.id(), gameTime);
                }
            }
        }
        List<CounterRuleDefinition> timed = TalentEditorMod.SNAPSHOTS
                .active()
                .countersByEvent()
                .get(CounterEventType.PLAY_TIME);
        if (timed != null) {
            for (CounterRuleDefinition rule : timed) {
                // Aligned to the world clock rather than to when the player joined: with
                // intervalTicks 200, rules fire at gameTime 0, 200, 400 and so on.
                if (gameTime % rule.intervalTicks() == 0L) {
                    recordSingle(rule, player, gameTime);
                }
            }
        }
        // Flushing last means changes made earlier in this tick can go out in the same call.
        flushIfDue(player, gameTime);
    }

    /**
     * Drops every per-player entry; after rejoining, the first movement sample yields zero
     * distance and cooldowns start fresh.
     */
    public void removePlayer(ServerPlayer player) {
        UUID id = player.m_20148_();
        lastAcceptedTicks.remove(id);
        dirtyCounters.remove(id);
        fullStateDirty.remove(id);
        lastSyncTicks.remove(id);
        lastFullSyncTicks.remove(id);
        movementSamples.remove(id);
    }

    /**
     * LOGIN selects the login list and every other trigger selects the death list. The |= operator
     * keeps resetting the remaining rules after the first change. Counters reset here are not
     * marked dirty.
     */
    public boolean resetForTrigger(
            ServerPlayer player, CounterResetTrigger trigger) {
        refreshResetRules();
        List<CounterRuleDefinition> rules = trigger
                        == CounterResetTrigger.LOGIN
                ? loginResetRules
                : deathResetRules;
        boolean changed = false;
        for (CounterRuleDefinition rule : rules) {
            changed |= resetCounter(player, rule.id());
        }
        return changed;
    }

    /**
     * Returns false and fires nothing when the counter is already zero. Otherwise it zeroes the
     * counter, fires COUNTER_CHANGED with 0 and drops the cooldown stamp, so the next matching
     * event counts immediately.
     */
    public boolean resetCounter(
            ServerPlayer player, ResourceLocation counter) {
        if (PlayerTalents.counter(player, counter) == 0L) {
            return false;
        }
        PlayerTalents.setCounter(player, counter, 0L);
        TalentEditorMod.TRIGGERS.fireAmount(
                TalentEventTypes.COUNTER_CHANGED, player, null, null, 0.0D);
        Map<ResourceLocation, Long> cooldowns =
                lastAcceptedTicks.get(player.m_20148_());
        if (cooldowns != null) {
            cooldowns.remove(counter);
            // Empty inner maps are removed so that lastAcceptedTicks does not keep entries for
            // players with no stamps.
            if (cooldowns.isEmpty()) {
                lastAcceptedTicks.remove(player.m_20148_());
            }
        }
        return true;
    }

    /**
     * For counter values changed outside this service: marks the counter dirty for syncing and
     * fires with its current value, but leaves cooldown stamps untouched.
     */
    public void markExternalChange(ServerPlayer player, ResourceLocation counter) {
        markDirty(player.m_20148_(), counter, player.m_284548_().m_46467_());
        TalentEditorMod.TRIGGERS.fireAmount(
                TalentEventTypes.COUNTER_CHANGED,
                player,
                null,
                null,
                PlayerTalents.counter(player, counter));
    }

    // Rebuilds the cached reset rule lists only when the active snapshot changes.
    private void refreshResetRules() {
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        if (snapshot.revision() == resetRuleRevision) {
            return;
        }
        // Enabled and available are checked once here, so all three derived lists share that
        // filter.
        List<CounterRuleDefinition> active = snapshot.counters()
                .values()
                .stream()
                .filter(CounterRuleDefinition::enabled)
                .filter(CounterRuleDefinition::available)
                .toList();
        loginResetRules = active.stream()
                .filter(rule -> rule.resetsOn(CounterResetTrigger.LOGIN))
                .toList();
        deathResetRules = active.stream()
                .filter(rule -> rule.resetsOn(CounterResetTrigger.DEATH))
                .toList();
        // Periodic membership depends only on a positive resetIntervalTicks, independent of
        // resetsOn.
        periodicResetRules = active.stream()
                .filter(rule -> rule.resetIntervalTicks() > 0)
                .toList();
        resetRuleRevision = snapshot.revision();
    }

    /**
     * The context holds only the owned talents, so any rule with entity, item or damage selectors
     * never matches here. An event amount of 0 gives non-FIXED rules a zero increment.
     */
    private void recordSingle(CounterRuleDefinition rule, ServerPlayer player, long gameTime) {
        CounterRuleEngine.EventContext context = new CounterRuleEngine.EventContext(
                PlayerTalents.owned(player), Optional.empty(), Set.of(),
                Optional.empty(), Set.of(), Set.of()
        );
        if (!CounterRuleEngine.matches(rule, context) || coolingDown(player.m_20148_(), rule, gameTime)) {
            return;
        }
        long current = PlayerTalents.counter(player, rule.id());
        long next = CounterRuleEngine.nextValue(rule, current, 0.0D);
        if (next == current) {
            return;
        }
        PlayerTalents.setCounter(player, rule.id(), next);
        lastAcceptedTicks.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>())
                .put(rule.id(), gameTime);
        markDirty(player.m_20148_(), rule.id(), gameTime);
        TalentEditorMod.TRIGGERS.fireAmount(
                TalentEventTypes.COUNTER_CHANGED,
                player,
                null,
                null,
                next);
    }

    /**
     * Returns true only if a stamp exists, gameTime is not before it, and less than cooldownTicks
     * have passed. Example: cooldown 40, stamp 100: gameTime 139 is cooling and 140 is accepted; a
     * gameTime below 100 is accepted.
     */
    private boolean coolingDown(UUID player, CounterRuleDefinition rule, long gameTime) {
        if (rule.cooldownTicks() <= 0) {
            return false;
        }
        Long last = lastAcceptedTicks.getOrDefault(player, Map.of()).get(rule.id());
        return last != null && gameTime >= last && gameTime - last < rule.cooldownTicks();
    }

    // Sends pending counter progress and full player state at their throttled intervals.
    private void flushIfDue(ServerPlayer player, long gameTime) {
        UUID id = player.m_20148_();
        Set<ResourceLocation> dirty = dirtyCounters.get(id);
        if (dirty != null && !dirty.isEmpty()) {
            // Long.MIN_VALUE marks "never sent", so the first dirty set goes out at once.
            long last = lastSyncTicks.getOrDefault(id, Long.MIN_VALUE);
            // gameTime < last sends anyway if the clock moved backwards. Example: last 100 means
            // the next send is at gameTime 120 or later.
            if (last == Long.MIN_VALUE || gameTime < last || gameTime - last >= SYNC_INTERVAL_TICKS) {
                EditorNetwork.sendCounterProgress(player, dirty);
                dirtyCounters.remove(id);
                lastSyncTicks.put(id, gameTime);
            }
        }

        if (fullStateDirty.contains(id)) {
            // The default only matters if no stamp exists; normally markDirty has set one. The
            // first full send therefore comes 100 ticks after marking: marked at 500, sent at 600
            // or later.
            long lastFull = lastFullSyncTicks.getOrDefault(id, gameTime);
            if (gameTime < lastFull
                    || gameTime - lastFull >= FULL_SYNC_INTERVAL_TICKS) {
                EditorNetwork.sendPlayerState(player, false);
                fullStateDirty.remove(id);
                lastFullSyncTicks.put(id, gameTime);
            }
        }
    }

    /**
     * Only the first mark since the last full send stamps lastFullSyncTicks, so later marks do not
     * push the full send further back.
     */
    private void markDirty(UUID player, ResourceLocation counter, long gameTime) {
        dirtyCounters.computeIfAbsent(player, ignored -> new HashSet<>()).add(counter);
        if (fullStateDirty.add(player)) {
            lastFullSyncTicks.put(player, gameTime);
        }
    }

    /**
     * A null entity, null or empty stack, or null source gives an absent id and empty tag sets,
     * which only rules without those selectors can match.
     */
    private static CounterRuleEngine.EventContext context(
            ServerPlayer player, Entity entity, ItemStack stack, DamageSource source) {
        ResourceLocation entityType = entity == null
                ? null
                : ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        Set<ResourceLocation> entityTags = entity == null
                ? Set.of()
                : entity.m_6095_()
                        .m_204041_()
                        .m_203616_()
                        .map(TagKey::f_203868_)
                        .collect(Collectors.toUnmodifiableSet());

        ItemStack effectiveStack = stack == null ? ItemStack.f_41583_ : stack;
        // The ConfiguredItem definition id is preferred, so configured items match by their own
        // id; otherwise the registry key of the base item is used.
        ResourceLocation item = effectiveStack.m_41619_()
                ? null
                : ConfiguredItem.definitionId(effectiveStack)
                        .orElseGet(() -> ForgeRegistries.ITEMS.getKey(
                                effectiveStack.m_41720_()));
        Set<ResourceLocation> itemTags = effectiveStack.m_41619_()
                ? Set.of()
                : effectiveStack.m_41720_()
                        .m_204114_()
                        .m_203616_()
                        .map(TagKey::f_203868_)
                        .collect(Collectors.toUnmodifiableSet());

        Set<ResourceLocation> damageTags = source == null
                ? Set.of()
                : source.m_269150_()
                        .m_203616_()
                        .map(TagKey::f_203868_)
                        .collect(Collectors.toUnmodifiableSet());
        return new CounterRuleEngine.EventContext(
                PlayerTalents.owned(player),
                Optional.ofNullable(entityType),
                entityTags,
                Optional.ofNullable(item),
                itemTags,
                damageTags
        );
    }

    // Horizontal distance since the last tick; dimension changes and large jumps count as no movement.
    private double movementDistance(ServerPlayer player) {
        ResourceLocation dimension = player.m_284548_()
                .m_46472_()
                .m_135782_();
        MovementSample current = new MovementSample(
                dimension, player.m_20185_(), player.m_20189_());
        // put stores the new sample and returns the old one in a single step, so the sample is
        // refreshed even when the result is zero.
        MovementSample previous = movementSamples.put(player.m_20148_(), current);
        // With no previous sample, or after a dimension change, the result is zero.
        if (previous == null || !previous.dimension().equals(dimension)) {
            return 0.0D;
        }
        double dx = current.x() - previous.x();
        double dz = current.z() - previous.z();
        double distance = Math.sqrt((dx * dx) + (dz * dz));
        // Values below 0.001 count as standing still, and values above 64 (or non-finite) are
        // discarded. Example: dx 3 and dz 4 give 5.0, which is counted.
        return Double.isFinite(distance)
                && distance >= 0.001D
                && distance <= 64.0D
                ? distance
                : 0.0D;
    }
}

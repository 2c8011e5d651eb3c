/*
 * Holds one player's talent state: owned talents, lifetime history, talents that keep their
 * effects, category or trigger bindings after expiry, numeric states, counters, draw tokens,
 * per-pool pity, per-trigger cooldown, activation and distance state, and a queue of pending draw
 * constraints. grant, revoke and expire move a talent between the owned and retained sets; they
 * also stamp or drop its acquisition record and wipe trigger entries keyed under the talent id.
 * Two clocks that callers advance, counterLifecycleTicks and drawSelections, supply the
 * acquisition stamps. serializeNBT and deserializeNBT round-trip all of this except the item
 * migration set. Loading reapplies the same clamps and size caps that the live setters use.
 */
package com.belmeza.talenteditor.player;

import com.belmeza.talenteditor.domain.DrawConstraintQueueMode;
import com.belmeza.talenteditor.domain.DrawConstraintSpec;
import com.belmeza.talenteditor.domain.QueueDrawConstraintAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * Instances hold mutable collections and use no locking; copyFrom refills this instance's own
 * collections from another instance instead of sharing them.
 */
public final class PlayerTalentData implements INBTSerializable<CompoundTag> {
    private static final String TALENTS_KEY = "talents";
    private static final String TALENT_HISTORY_KEY = "talentHistory";
    private static final String RETAINED_EFFECTS_KEY = "retainedEffects";
    private static final String RETAINED_CATEGORIES_KEY = "retainedCategories";
    private static final String RETAINED_TRIGGERS_KEY = "retainedTriggers";
    private static final String STATES_KEY = "numericStates";
    private static final String STATE_ID_KEY = "id";
    private static final String STATE_VALUE_KEY = "value";
    private static final String ACQUISITIONS_KEY = "talentAcquisitions";
    private static final String ACQUISITION_ID_KEY = "id";
    private static final String ACQUISITION_TICK_KEY = "tick";
    private static final String ACQUISITION_DRAW_KEY = "draw";
    private static final String DRAW_SELECTIONS_KEY = "drawSelections";
    private static final String DRAW_TOKENS_KEY = "drawTokens";
    private static final String COUNTERS_KEY = "counters";
    private static final String COUNTER_ID_KEY = "id";
    private static final String COUNTER_VALUE_KEY = "value";
    private static final String PITY_KEY = "drawPity";
    private static final String PITY_POOL_KEY = "pool";
    private static final String PITY_VALUE_KEY = "value";
    private static final String COUNTER_LIFECYCLE_TICKS_KEY = "counterLifecycleTicks";
    private static final String TRIGGER_COOLDOWNS_KEY = "triggerCooldowns";
    private static final String TRIGGER_COOLDOWN_ID_KEY = "id";
    private static final String TRIGGER_COOLDOWN_TICK_KEY = "tick";
    private static final String TRIGGER_ACTIVATIONS_KEY = "triggerActivations";
    private static final String TRIGGER_ACTIVATION_ID_KEY = "id";
    private static final String TRIGGER_ACTIVATION_COUNT_KEY = "count";
    private static final String TRIGGER_DISTANCE_PROGRESS_KEY = "triggerDistanceProgress";
    private static final String TRIGGER_DISTANCE_ID_KEY = "id";
    private static final String TRIGGER_DISTANCE_VALUE_KEY = "distance";
    private static final String DRAW_CONSTRAINTS_KEY = "drawConstraints";
    private static final String DRAW_CONSTRAINT_TALENTS_KEY = "talents";
    private static final String DRAW_CONSTRAINT_CATEGORIES_KEY = "categories";
    private static final String DRAW_CONSTRAINT_RARITIES_KEY = "rarities";
    private static final String DRAW_CONSTRAINT_TAGS_KEY = "tags";
    private static final String DRAW_CONSTRAINT_POOLS_KEY = "pools";
    private static final String DRAW_CONSTRAINT_GUARANTEED_KEY = "guaranteed";
    /**
     * Bounds used both by the setters and while loading, so saved data cannot hold more than the
     * live methods allow. A value past a bound is clamped. A new key past a size bound is refused,
     * while keys already present still update.
     */
    public static final int MAX_DRAW_TOKENS = 1_000_000;
    public static final int MAX_COUNTERS = 4_096;
    public static final long MAX_COUNTER_VALUE = 1_000_000_000_000L;
    public static final int MAX_PITY_POOLS = 2_048;
    public static final int MAX_PITY_VALUE = 1_000_000;
    public static final int MAX_TRIGGER_COOLDOWNS = 4_096;
    public static final int MAX_TRIGGER_COOLDOWN_ID_LENGTH = 512;
    public static final int MAX_TRIGGER_ACTIVATIONS = 4_096;
    public static final int MAX_TRIGGER_ACTIVATION_COUNT = 1_000_000;
    public static final int MAX_TRIGGER_DISTANCE_PROGRESS = 4_096;
    public static final double MAX_TRIGGER_DISTANCE_VALUE = 1_000_000_000_000D;
    public static final int MAX_DRAW_CONSTRAINTS = 64;
    public static final int MAX_NUMERIC_STATES = 4_096;
    public static final double MAX_NUMERIC_STATE_VALUE = 1_000_000_000_000D;
    /**
     * Limits how many ids each draw-constraint filter list keeps, both when written and when read.
     */
    private static final int MAX_DRAW_CONSTRAINT_VALUES = 256;
    /**
     * Caps each talent id list on save and on load; the in-memory sets themselves are not bounded
     * by it.
     */
    private static final int MAX_TALENT_HISTORY = 10_000;
    /**
     * Talents currently held, in grant order in memory; after a reload the order is alphabetical
     * by id string, because save sorts the list.
     */
    private final LinkedHashSet<ResourceLocation> owned = new LinkedHashSet<>();
    /**
     * Every talent ever granted; revoke and expire leave it untouched, so hasEverAcquired stays
     * true after a talent is lost.
     */
    private final LinkedHashSet<ResourceLocation> talentHistory = new LinkedHashSet<>();
    /**
     * Talents no longer owned whose effects, category or trigger bindings still count. During play
     * only expire adds to these sets, and grant or revoke clear a talent from all three.
     */
    private final LinkedHashSet<ResourceLocation> retainedEffects = new LinkedHashSet<>();
    private final LinkedHashSet<ResourceLocation> retainedCategories = new LinkedHashSet<>();
    private final LinkedHashSet<ResourceLocation> retainedTriggers = new LinkedHashSet<>();
    private final LinkedHashMap<ResourceLocation, Double> numericStates = new LinkedHashMap<>();
    /**
     * Grant stamp per owned talent, taken from the lifecycle tick and the draw-selection count at
     * grant time; revoke, expire and loading keep entries limited to owned talents.
     */
    private final LinkedHashMap<ResourceLocation, Acquisition> acquisitions = new LinkedHashMap<>();
    private final LinkedHashMap<ResourceLocation, Long> counters = new LinkedHashMap<>();
    private final LinkedHashMap<ResourceLocation, Integer> drawPity = new LinkedHashMap<>();
    /**
     * Trigger state keyed by free-form strings. Keys that start with a talent id followed by '#'
     * are wiped by clearTriggerState, and item-prefixed keys can be rewritten under 'item|' by
     * migrateItemTriggerState.
     */
    private final LinkedHashMap<String, Long> triggerCooldowns = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> triggerActivations = new LinkedHashMap<>();
    private final LinkedHashMap<String, Double> triggerDistanceProgress = new LinkedHashMap<>();
    /**
     * Pending draw constraints in queue order; every lookup takes the first match for a pool, so
     * position decides which constraint is used next.
     */
    private final ArrayList<QueueDrawConstraintAction> drawConstraints = new ArrayList<>();
    /**
     * Kept within 0 to MAX_DRAW_TOKENS by setDrawTokens, and decremented only after a check that
     * it is positive.
     */
    private int drawTokens;
    /**
     * Caller-advanced clocks used to stamp acquisitions; each wraps from Long.MAX_VALUE to 1,
     * never to 0 or a negative value.
     */
    private long counterLifecycleTicks;
    private long drawSelections;

    /**
     * Returns an immutable snapshot, so callers cannot change the owned set through it.
     */
    public Set<ResourceLocation> owned() { return Set.copyOf(owned); }
    public boolean contains(ResourceLocation talent) { return owned.contains(talent); }
    /**
     * Returns false and changes nothing if the talent is already owned. Otherwise it records the
     * talent in history and clears any retained marks, since ownership already covers effects,
     * category and triggers. It then stamps a fresh acquisition, so regaining an expired talent
     * restarts its age.
     */
    public boolean grant(ResourceLocation talent) {
        if (!owned.add(talent)) return false;
        talentHistory.add(talent);
        retainedEffects.remove(talent);
        retainedCategories.remove(talent);
        retainedTriggers.remove(talent);
        acquisitions.put(talent, new Acquisition(counterLifecycleTicks, drawSelections));
        return true;
    }
    /**
     * Removes both ownership and any retained marks, and returns false only when the talent was
     * neither. History is kept, but the acquisition stamp and every trigger entry under this
     * talent's prefix are dropped.
     */
    public boolean revoke(ResourceLocation talent) {
        boolean wasOwned = owned.remove(talent);
        boolean wasRetained = retainedEffects.remove(talent);
        wasRetained |= retainedCategories.remove(talent);
        wasRetained |= retainedTriggers.remove(talent);
        if (!wasOwned && !wasRetained) return false;
        acquisitions.remove(talent);
        clearTriggerState(talent);
        return true;
    }

    /**
     * Only an owned talent can expire. Each flag decides whether the talent stays in the matching
     * retained set, and trigger state survives only when trigger bindings are retained. For
     * example, expire(t, true, false, false) keeps t's effects active, drops its category, and
     * wipes its cooldowns, activations and distance progress.
     */
    public boolean expire(ResourceLocation talent, boolean retainEffects, boolean retainCategory, boolean retainTriggerBindings) {
        if (!owned.remove(talent)) return false;
        if (retainEffects) this.retainedEffects.add(talent); else this.retainedEffects.remove(talent);
        if (retainCategory) this.retainedCategories.add(talent); else this.retainedCategories.remove(talent);
        if (retainTriggerBindings) this.retainedTriggers.add(talent); else this.retainedTriggers.remove(talent);
        acquisitions.remove(talent);
        if (!retainTriggerBindings) clearTriggerState(talent);
        return true;
    }

    /**
     * Same as the four-argument form with trigger bindings not retained, so trigger state is
     * always cleared here.
     */
    public boolean expire(ResourceLocation talent, boolean retainEffects, boolean retainCategory) {
        return expire(talent, retainEffects, retainCategory, false);
    }

    /**
     * Owned talents plus those whose effects were retained at expiry; categorySources and
     * triggerSources below build the same union with their own retained set.
     */
    public Set<ResourceLocation> activeSources() {
        LinkedHashSet<ResourceLocation> values = new LinkedHashSet<>(owned);
        values.addAll(retainedEffects);
        return Set.copyOf(values);
    }

    public Set<ResourceLocation> categorySources() {
        LinkedHashSet<ResourceLocation> values = new LinkedHashSet<>(owned);
        values.addAll(retainedCategories);
        return Set.copyOf(values);
    }

    public Set<ResourceLocation> triggerSources() {
        LinkedHashSet<ResourceLocation> values = new LinkedHashSet<>(owned);
        values.addAll(retainedTriggers);
        return Set.copyOf(values);
    }

    public Set<ResourceLocation> talentHistory() { return Set.copyOf(talentHistory); }
    public boolean hasEverAcquired(ResourceLocation talent) { return talentHistory.contains(talent); }

    /**
     * An absent id reads as 0, which matches setNumericState removing values that are effectively
     * zero.
     */
    public double numericState(ResourceLocation id) { return numericStates.getOrDefault(id, 0D); }
    public Map<ResourceLocation, Double> numericStates() { return Map.copyOf(numericStates); }

    /**
     * Non-finite input becomes 0, and finite input is clamped to plus or minus
     * MAX_NUMERIC_STATE_VALUE. A result whose magnitude is below 1e-12 removes the entry. A new id
     * is silently dropped once the map holds MAX_NUMERIC_STATES entries, and the call then returns
     * 0. The return value is always the value actually stored.
     */
    public double setNumericState(ResourceLocation id, double value) {
        double bounded = Double.isFinite(value) ? Math.max(-MAX_NUMERIC_STATE_VALUE, Math.min(MAX_NUMERIC_STATE_VALUE, value)) : 0D; if (Math.abs(bounded) < 1e-12) numericStates.remove(id);
        else if (numericStates.containsKey(id) || numericStates.size() < MAX_NUMERIC_STATES) numericStates.put(id, bounded);
        return numericState(id);
    }

    /**
     * Returns -1 when the talent has no acquisition stamp, which is the case for any talent not
     * currently owned; acquiredDraw uses the same sentinel.
     */
    public long acquiredTick(ResourceLocation talent) {
        Acquisition acquisition = acquisitions.get(talent);
        return acquisition == null ? -1L : acquisition.tick();
    }

    public long acquiredDraw(ResourceLocation talent) {
        Acquisition acquisition = acquisitions.get(talent);
        return acquisition == null ? -1L : acquisition.draw();
    }

    public long drawSelections() { return drawSelections; }
    /**
     * Advances the draw clock that grant stamps acquisitions with; at Long.MAX_VALUE it wraps to
     * 1.
     */
    public long recordDrawSelection() { drawSelections = drawSelections == Long.MAX_VALUE ? 1L : drawSelections + 1L; return drawSelections; }
    public Map<ResourceLocation, Long> counters() { return Map.copyOf(counters); }
    public long counter(ResourceLocation id) { return counters.getOrDefault(id, 0L); }

    /**
     * Clamps to 0 to MAX_COUNTER_VALUE, and a zero result removes the entry. A new id past
     * MAX_COUNTERS is not stored, so the call returns 0 rather than the requested value.
     */
    public long setCounter(ResourceLocation id, long value) {
        long bounded = Math.max(0L, Math.min(MAX_COUNTER_VALUE, value));
        if (bounded == 0L) counters.remove(id);
        else if (counters.containsKey(id) || counters.size() < MAX_COUNTERS) counters.put(id, bounded);
        return counter(id);
    }

    /**
     * Saturates without long overflow by comparing against the distance to each bound before
     * adding. Upward: with current = MAX_COUNTER_VALUE - 5 and amount 10, current > MAX - 10
     * holds, so the result is MAX_COUNTER_VALUE. Downward: with current 3 and amount -5, -5 <= -3
     * holds, so the result is 0 and the entry is removed.
     */
    public long addCounter(ResourceLocation id, long amount) {
        long current = counter(id);
        long result = amount > 0L && current > MAX_COUNTER_VALUE - amount ? MAX_COUNTER_VALUE
                : amount < 0L && amount <= -current ? 0L : current + amount;
        return setCounter(id, result);
    }

    public long counterLifecycleTicks() { return counterLifecycleTicks; }
    /**
     * Advances the lifecycle clock used for acquisition stamps, wrapping to 1 at Long.MAX_VALUE.
     */
    public long advanceCounterLifecycleTick() {
        counterLifecycleTicks = counterLifecycleTicks == Long.MAX_VALUE ? 1L : counterLifecycleTicks + 1L;
        return counterLifecycleTicks;
    }

    /**
     * Returns -1 both for an invalid id and for a trigger that has never been recorded, so callers
     * cannot tell the two cases apart from the result.
     */
    public long triggerLastActivation(String id) {
        if (!validTriggerCooldownId(id)) return -1L;
        return triggerCooldowns.getOrDefault(id, -1L);
    }

    /**
     * Rejects invalid ids, negative ticks, and new ids once MAX_TRIGGER_COOLDOWNS are stored. The
     * boolean return tells the caller whether the tick was recorded.
     */
    public boolean setTriggerLastActivation(String id, long tick) {
        if (!validTriggerCooldownId(id) || tick < 0L) return false;
        if (!triggerCooldowns.containsKey(id) && triggerCooldowns.size() >= MAX_TRIGGER_COOLDOWNS) return false;
        triggerCooldowns.put(id, tick);
        return true;
    }

    public int triggerActivationCount(String id) {
        if (!validTriggerStateId(id)) return 0;
        return triggerActivations.getOrDefault(id, 0);
    }

    /**
     * Checks the same conditions incrementTriggerActivation uses, so a caller can test for room
     * before doing work that relies on the count being recorded.
     */
    public boolean canRecordTriggerActivation(String id) {
        return validTriggerStateId(id)
                && (triggerActivations.containsKey(id) || triggerActivations.size() < MAX_TRIGGER_ACTIVATIONS);
    }

    /**
     * Saturates at MAX_TRIGGER_ACTIVATION_COUNT; an id already at the maximum still returns true,
     * but its count stays the same.
     */
    public boolean incrementTriggerActivation(String id) {
        if (!canRecordTriggerActivation(id)) return false;
        int next = Math.min(MAX_TRIGGER_ACTIVATION_COUNT, triggerActivationCount(id) + 1);
        triggerActivations.put(id, next);
        return true;
    }

    /**
     * Overwrites every field, including the in-memory migration set, so afterwards the two
     * instances agree but share no collection.
     */
    public void copyFrom(PlayerTalentData other) {
        owned.clear(); owned.addAll(other.owned);
        talentHistory.clear(); talentHistory.addAll(other.talentHistory);
        retainedEffects.clear(); retainedEffects.addAll(other.retainedEffects);
        retainedCategories.clear(); retainedCategories.addAll(other.retainedCategories);
        retainedTriggers.clear(); retainedTriggers.addAll(other.retainedTriggers);
        numericStates.clear(); numericStates.putAll(other.numericStates);
        acquisitions.clear(); acquisitions.putAll(other.acquisitions);
        counters.clear(); counters.putAll(other.counters);
        drawPity.clear(); drawPity.putAll(other.drawPity);
        triggerCooldowns.clear(); triggerCooldowns.putAll(other.triggerCooldowns);
        triggerActivations.clear(); triggerActivations.putAll(other.triggerActivations);
        triggerDistanceProgress.clear(); triggerDistanceProgress.putAll(other.triggerDistanceProgress);
        migratedItemTriggerSources.clear(); migratedItemTriggerSources.addAll(other.migratedItemTriggerSources);
        drawConstraints.clear(); drawConstraints.addAll(other.drawConstraints);
        drawTokens = other.drawTokens;
        counterLifecycleTicks = other.counterLifecycleTicks;
        drawSelections = other.drawSelections;
    }

    public int drawTokens() { return drawTokens; }
    public double triggerDistanceProgress(String id) {
        if (!validTriggerStateId(id)) return 0D;
        return triggerDistanceProgress.getOrDefault(id, 0D);
    }

    /**
     * Adds distance to stored progress and reports whether at least one interval was reached. The
     * remainder carries over, and at most one interval is claimed per call. Example: progress 3.5,
     * distance 2 and interval 5 give total 5.5, so 0.5 is stored and the call returns true.
     * Distance 12 with interval 5 also returns true only once and stores 2. Invalid ids,
     * non-positive or non-finite inputs, and a new id when the map is full all return false
     * without changes.
     */
    public boolean claimTriggerDistanceInterval(String id, double distance, double interval) {
        if (!validTriggerStateId(id) || !Double.isFinite(distance) || distance <= 0D
                || !Double.isFinite(interval) || interval <= 0D) return false;
        if (!triggerDistanceProgress.containsKey(id) && triggerDistanceProgress.size() >= MAX_TRIGGER_DISTANCE_PROGRESS) {
            return false;
        }

        double current = triggerDistanceProgress(id);
        double total = Math.min(MAX_TRIGGER_DISTANCE_VALUE, current + distance);
        // The 1e-9 tolerance lets a total such as 4.9999999999 count as reaching an interval of 5,
        // absorbing floating-point drift from many small steps.
        if (total + 1.0E-9D < interval) {
            triggerDistanceProgress.put(id, total);
            return false;
        }

        double remainder = total % interval;
        // A remainder within the tolerance of zero or of a whole interval deletes the entry so the
        // map does not fill with values that are effectively zero.
        if (remainder <= 1.0E-9D || interval - remainder <= 1.0E-9D) triggerDistanceProgress.remove(id);
        else triggerDistanceProgress.put(id, remainder);
        return true;
    }
    public List<QueueDrawConstraintAction> drawConstraints() { return List.copyOf(drawConstraints); }
    /**
     * Queues with no pool capacity checks, so only dedupe, replacement and the global size limit
     * apply.
     */
    public boolean queueDrawConstraint(QueueDrawConstraintAction constraint) {
        return queueDrawConstraint(constraint, Map.of());
    }
    /**
     * poolChoices maps each pool to how many guaranteed slots it can hold. The optional success
     * counter picks which spec is queued via constraintForSuccess. The counter advances whenever
     * the call returns true, including when a full pool leaves the spec unqueued. It does not
     * advance on any false return.
     */
    public boolean queueDrawConstraint(QueueDrawConstraintAction constraint, Map<ResourceLocation, Integer> poolChoices) {
        if (constraint == null) return false;
        // A missing success counter reads as 0, and a new counter id is refused up front when the
        // counter map is full, before anything else changes.
        long previous = constraint.successCounter().map(this::counter).orElse(0L);
        if (constraint.successCounter().isPresent()
                && previous == 0L && !counters.containsKey(constraint.successCounter().orElseThrow())
                && counters.size() >= MAX_COUNTERS) return false;
        long next = constraint.nextSuccessCount(previous);
        DrawConstraintSpec selected = constraint.constraintForSuccess(previous, next);
        QueueDrawConstraintAction pending = QueueDrawConstraintAction.pending(selected);
        // DEDUPE mode refuses a spec equal to one already queued.
        if (constraint.queueMode() == DrawConstraintQueueMode.DEDUPE
                && drawConstraints.stream().anyMatch(value -> value.spec().equals(selected))) return false;
        // For each listed pool this spec applies to, occupied sums the guaranteed slots already
        // queued there. With capacity 3, occupied 2 and guaranteed 2, reserved is 2 and 2 + 2 > 3.
        // Outside REPLACE mode the spec is then not queued, yet the counter still advances and
        // true is returned. A pool whose occupied count already meets capacity ends the same way
        // in every mode.
        for (Map.Entry<ResourceLocation, Integer> entry : poolChoices.entrySet()) {
            if (!selected.appliesTo(entry.getKey())) continue;
            int occupied = drawConstraints.stream()
                    .filter(value -> value.appliesTo(entry.getKey()))
                    .mapToInt(QueueDrawConstraintAction::guaranteed).sum();
            int capacity = entry.getValue();
            int reserved = Math.min(selected.guaranteed(), capacity);
            if (occupied < capacity
                    && (constraint.queueMode() == DrawConstraintQueueMode.REPLACE
                    || occupied + reserved <= capacity)) continue;
            constraint.successCounter().ifPresent(counter -> setCounter(counter, next));
            return true;
        }
        // REPLACE mode drops every queued constraint whose pool scope overlaps the new spec before
        // adding it. The capacity checks above still counted those constraints as occupied.
        if (constraint.queueMode() == DrawConstraintQueueMode.REPLACE) {
            drawConstraints.removeIf(value -> value.spec().overlapsPoolScope(selected));
        }
        // The global size limit is checked after any REPLACE removals, so a replacement can fit
        // even when the queue was full.
        if (drawConstraints.size() >= MAX_DRAW_CONSTRAINTS) return false;
        drawConstraints.add(pending);
        constraint.successCounter().ifPresent(counter -> setCounter(counter, next));
        return true;
    }
    /**
     * Returns the earliest queued constraint that applies to the pool, without removing it.
     */
    public Optional<QueueDrawConstraintAction> nextDrawConstraint(ResourceLocation pool) {
        return drawConstraints.stream().filter(value -> value.appliesTo(pool)).findFirst();
    }

    /**
     * Gathers matching constraints in queue order until their guaranteed slots reach choices. The
     * last one added can overshoot: with choices 3 and guaranteed values 2, 2, 1, the first two
     * are returned (4 slots) and the third is not.
     */
    public List<QueueDrawConstraintAction> drawConstraintsForPool(ResourceLocation pool, int choices) {
        ArrayList<QueueDrawConstraintAction> result = new ArrayList<>();
        int slots = 0;
        for (QueueDrawConstraintAction value : drawConstraints) {
            if (!value.appliesTo(pool)) continue;
            if (slots >= choices) break;
            result.add(value);
            slots += value.guaranteed();
        }
        return List.copyOf(result);
    }

    /**
     * Removes only the earliest constraint that applies to the pool, the same one
     * nextDrawConstraint returns, and reports whether one was found.
     */
    public boolean consumeNextDrawConstraint(ResourceLocation pool) {
        for (int index = 0; index < drawConstraints.size(); index++) {
            if (!drawConstraints.get(index).appliesTo(pool)) continue;
            drawConstraints.remove(index);
            return true;
        }
        return false;
    }
    /**
     * Clamps any int, including negative values, into 0 to MAX_DRAW_TOKENS.
     */
    public void setDrawTokens(int value) { drawTokens = Math.max(0, Math.min(MAX_DRAW_TOKENS, value)); }
    public int addDrawTokens(int amount) {
        // Widened to long so that adding a large amount to the current count cannot overflow int
        // before the clamp.
        long result = (long) drawTokens + amount;
        setDrawTokens((int) Math.max(0L, Math.min(MAX_DRAW_TOKENS, result)));
        return drawTokens;
    }
    public boolean consumeDrawToken() {
        if (drawTokens <= 0) return false;
        drawTokens--;
        return true;
    }
    /**
     * The ownership check comes before spending the token, so no token is lost on a talent already
     * held, and grant then always succeeds.
     */
    public boolean acquireWithDrawToken(ResourceLocation talent) {
        if (drawTokens <= 0 || owned.contains(talent)) return false;
        drawTokens--;
        return grant(talent);
    }

    public int drawPity(ResourceLocation pool) { return drawPity.getOrDefault(pool, 0); }
    public Map<ResourceLocation, Integer> drawPity() { return Map.copyOf(drawPity); }
    /**
     * A satisfied draw, or a non-positive maximum, clears the pool's pity. Otherwise pity rises by
     * one up to min(maximum, MAX_PITY_VALUE): with maximum 10 and current pity 10 it stays 10. A
     * new pool past MAX_PITY_POOLS is not stored, so the call returns 0.
     */
    public int recordDrawPity(ResourceLocation pool, boolean satisfied, int maximum) {
        if (satisfied || maximum <= 0) {
            drawPity.remove(pool);
            return 0;
        }

        int boundedMaximum = Math.min(MAX_PITY_VALUE, maximum);
        int next = Math.min(boundedMaximum, drawPity(pool) + 1);
        if (drawPity.containsKey(pool) || drawPity.size() < MAX_PITY_POOLS) drawPity.put(pool, next);
        return drawPity(pool);
    }
    
    /**
     * All refusal checks run before the token is spent, so a token is never consumed without the
     * counter being able to take the amount. The addition itself still saturates at
     * MAX_COUNTER_VALUE.
     */
    public boolean exchangeDrawTokenForCounter(ResourceLocation counter, long amount) {
        if (drawTokens <= 0 || amount <= 0L) return false;
        long current = counter(counter);
        if (current >= MAX_COUNTER_VALUE) return false;
        if (!counters.containsKey(counter) && counters.size() >= MAX_COUNTERS) return false;
        drawTokens--;
        addCounter(counter, amount);
        return true;
    }

    /**
     * Checks every requirement before changing anything: the result must not be owned, every
     * consumed talent must be owned, and each counter cost must be non-negative and affordable.
     * Only then are talents revoked, counters reduced and the result granted, so a failed check
     * leaves the state untouched.
     */
    public boolean applySynthesis(
            ResourceLocation result,
            Set<ResourceLocation> consumeTalents,
            Map<ResourceLocation, Long> consumeCounters) {
        if (owned.contains(result) || !owned.containsAll(consumeTalents)) return false;
        for (Map.Entry<ResourceLocation, Long> cost : consumeCounters.entrySet())
            if (cost.getValue() < 0L || counter(cost.getKey()) < cost.getValue()) return false;
        // Consumed talents go through revoke, so their retained marks, acquisition stamps and
        // trigger state go too, while their history entries stay.
        consumeTalents.forEach(this::revoke);
        consumeCounters.forEach((id, amount) -> setCounter(id, counter(id) - amount));
        return grant(result);
    }

    /**
     * Each map is written sorted by key string, so equal state always produces the same output
     * regardless of insertion order. Empty talent-id sets are omitted entirely.
     */
    @Override public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();
        ListTag values = new ListTag();
        owned.stream().sorted(Comparator.comparing(ResourceLocation::toString))
                .forEach(id -> values.add(StringTag.m_129297_(id.toString())));
        root.m_128365_(TALENTS_KEY, values);
        putTalentIds(root, TALENT_HISTORY_KEY, talentHistory);
        putTalentIds(root, RETAINED_EFFECTS_KEY, retainedEffects);
        putTalentIds(root, RETAINED_CATEGORIES_KEY, retainedCategories);
        putTalentIds(root, RETAINED_TRIGGERS_KEY, retainedTriggers);
        root.m_128405_(DRAW_TOKENS_KEY, drawTokens);
        root.m_128356_(COUNTER_LIFECYCLE_TICKS_KEY, counterLifecycleTicks);
        root.m_128356_(DRAW_SELECTIONS_KEY, drawSelections);
        ListTag stateValues = new ListTag();
        numericStates.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString))).forEach(entry -> {
                    CompoundTag state = new CompoundTag();
                    state.m_128359_(STATE_ID_KEY, entry.getKey().toString());
                    state.m_128347_(STATE_VALUE_KEY, entry.getValue());
                    stateValues.add(state);
                });
        root.m_128365_(STATES_KEY, stateValues);

        ListTag acquisitionValues = new ListTag();
        acquisitions.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString))).forEach(entry -> {
                    CompoundTag acquisition = new CompoundTag();
                    acquisition.m_128359_(ACQUISITION_ID_KEY, entry.getKey().toString());
                    acquisition.m_128356_(ACQUISITION_TICK_KEY, entry.getValue().tick());
                    acquisition.m_128356_(ACQUISITION_DRAW_KEY, entry.getValue().draw());
                    acquisitionValues.add(acquisition);
                });
        root.m_128365_(ACQUISITIONS_KEY, acquisitionValues);

        ListTag counterValues = new ListTag();
        counters.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString))).forEach(entry -> {
                    CompoundTag counter = new CompoundTag();
                    counter.m_128359_(COUNTER_ID_KEY, entry.getKey().toString());
                    counter.m_128356_(COUNTER_VALUE_KEY, entry.getValue());
                    counterValues.add(counter);
                });
        root.m_128365_(COUNTERS_KEY, counterValues);

        ListTag pityValues = new ListTag();
        drawPity.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString))).forEach(entry -> {
                    CompoundTag pity = new CompoundTag();
                    pity.m_128359_(PITY_POOL_KEY, entry.getKey().toString());
                    pity.m_128405_(PITY_VALUE_KEY, entry.getValue());
                    pityValues.add(pity);
                });
        root.m_128365_(PITY_KEY, pityValues);

        ListTag cooldownValues = new ListTag();
        triggerCooldowns.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            CompoundTag cooldown = new CompoundTag();
            cooldown.m_128359_(TRIGGER_COOLDOWN_ID_KEY, entry.getKey());
            cooldown.m_128356_(TRIGGER_COOLDOWN_TICK_KEY, entry.getValue());
            cooldownValues.add(cooldown);
        });
        root.m_128365_(TRIGGER_COOLDOWNS_KEY, cooldownValues);

        ListTag activationValues = new ListTag();
        triggerActivations.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            CompoundTag activation = new CompoundTag();
            activation.m_128359_(TRIGGER_ACTIVATION_ID_KEY, entry.getKey());
            activation.m_128405_(TRIGGER_ACTIVATION_COUNT_KEY, entry.getValue());
            activationValues.add(activation);
        });
        root.m_128365_(TRIGGER_ACTIVATIONS_KEY, activationValues);

        ListTag distanceValues = new ListTag();
        triggerDistanceProgress.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            CompoundTag progress = new CompoundTag();
            progress.m_128359_(TRIGGER_DISTANCE_ID_KEY, entry.getKey());
            progress.m_128347_(TRIGGER_DISTANCE_VALUE_KEY, entry.getValue());
            distanceValues.add(progress);
        });
        root.m_128365_(TRIGGER_DISTANCE_PROGRESS_KEY, distanceValues);

        // Draw constraints keep queue order rather than being sorted, because the order decides
        // which constraint is consumed first.
        ListTag constraintValues = new ListTag();
        drawConstraints.forEach(value -> {
            CompoundTag constraint = new CompoundTag();
            putIds(constraint, DRAW_CONSTRAINT_TALENTS_KEY, value.talents());
            putIds(constraint, DRAW_CONSTRAINT_CATEGORIES_KEY, value.categories());
            putIds(constraint, DRAW_CONSTRAINT_RARITIES_KEY, value.rarities());
            putIds(constraint, DRAW_CONSTRAINT_TAGS_KEY, value.tags());
            putIds(constraint, DRAW_CONSTRAINT_POOLS_KEY, value.pools());
            constraint.m_128405_(DRAW_CONSTRAINT_GUARANTEED_KEY, value.guaranteed());
            constraintValues.add(constraint);
        });
        root.m_128365_(DRAW_CONSTRAINTS_KEY, constraintValues);
        return root;
    }

    /**
     * Order matters here. owned is read first because acquisitions are kept only for owned
     * talents. The two clocks are read after acquisitions, so owned talents with no saved stamp
     * are backfilled using the loaded clock values. The migration set is cleared so every item can
     * migrate once more after a load.
     */
    @Override public void deserializeNBT(CompoundTag root) {
        migratedItemTriggerSources.clear();
        owned.clear();
        ListTag values = root.m_128437_(TALENTS_KEY, 8);
        for (int index = 0; index < values.size(); index++) {
            ResourceLocation id = ResourceLocation.m_135820_(values.m_128778_(index));
            if (id != null) owned.add(id);
        }
        talentHistory.clear();
        talentHistory.addAll(readTalentIds(root, TALENT_HISTORY_KEY));
        // An empty or absent history falls back to the owned talents, so hasEverAcquired stays
        // true for everything currently held.
        if (talentHistory.isEmpty()) talentHistory.addAll(owned);
        retainedEffects.clear(); retainedEffects.addAll(readTalentIds(root, RETAINED_EFFECTS_KEY));
        retainedCategories.clear(); retainedCategories.addAll(readTalentIds(root, RETAINED_CATEGORIES_KEY));
        retainedTriggers.clear(); retainedTriggers.addAll(readTalentIds(root, RETAINED_TRIGGERS_KEY));

        numericStates.clear();
        ListTag stateValues = root.m_128437_(STATES_KEY, 10);
        // Entries are loaded through setNumericState, setCounter and setTriggerLastActivation
        // where available, so the live clamps and id checks apply to saved data. Each loop also
        // stops once its map reaches its cap.
        for (int index = 0; index < stateValues.size() && numericStates.size() < MAX_NUMERIC_STATES; index++) {
            CompoundTag state = stateValues.m_128728_(index);
            ResourceLocation id = ResourceLocation.m_135820_(state.m_128461_(STATE_ID_KEY));
            double value = state.m_128459_(STATE_VALUE_KEY);
            if (id != null && Double.isFinite(value)) setNumericState(id, value);
        }
        acquisitions.clear();
        ListTag acquisitionValues = root.m_128437_(ACQUISITIONS_KEY, 10);
        for (int index = 0; index < acquisitionValues.size(); index++) {
            CompoundTag acquisition = acquisitionValues.m_128728_(index);
            ResourceLocation id = ResourceLocation.m_135820_(acquisition.m_128461_(ACQUISITION_ID_KEY));
            // Negative saved stamps are raised to 0. Stamps for talents not owned are skipped.
            if (id != null && owned.contains(id))
                acquisitions.put(id, new Acquisition(
                        Math.max(0L, acquisition.m_128454_(ACQUISITION_TICK_KEY)),
                        Math.max(0L, acquisition.m_128454_(ACQUISITION_DRAW_KEY))));
        }

        counters.clear();
        ListTag counterValues = root.m_128437_(COUNTERS_KEY, 10);
        for (int index = 0; index < counterValues.size() && counters.size() < MAX_COUNTERS; index++) {
            CompoundTag counter = counterValues.m_128728_(index);
            ResourceLocation id = ResourceLocation.m_135820_(counter.m_128461_(COUNTER_ID_KEY));
            long value = counter.m_128454_(COUNTER_VALUE_KEY);
            if (id != null && value > 0L) setCounter(id, value);
        }

        drawPity.clear();
        ListTag pityValues = root.m_128437_(PITY_KEY, 10);
        for (int index = 0; index < pityValues.size() && drawPity.size() < MAX_PITY_POOLS; index++) {
            CompoundTag pity = pityValues.m_128728_(index);
            ResourceLocation pool = ResourceLocation.m_135820_(pity.m_128461_(PITY_POOL_KEY));
            int value = pity.m_128451_(PITY_VALUE_KEY);
            if (pool != null && value > 0) drawPity.put(pool, Math.min(MAX_PITY_VALUE, value));
        }

        triggerCooldowns.clear();
        ListTag cooldownValues = root.m_128437_(TRIGGER_COOLDOWNS_KEY, 10);
        for (int index = 0; index < cooldownValues.size()
                && triggerCooldowns.size() < MAX_TRIGGER_COOLDOWNS; index++) {
            CompoundTag cooldown = cooldownValues.m_128728_(index);
            setTriggerLastActivation(cooldown.m_128461_(TRIGGER_COOLDOWN_ID_KEY),
                    cooldown.m_128454_(TRIGGER_COOLDOWN_TICK_KEY));
        }

        triggerActivations.clear();
        ListTag activationValues = root.m_128437_(TRIGGER_ACTIVATIONS_KEY, 10);
        for (int index = 0; index < activationValues.size()
                && triggerActivations.size() < MAX_TRIGGER_ACTIVATIONS; index++) {
            CompoundTag activation = activationValues.m_128728_(index);
            String id = activation.m_128461_(TRIGGER_ACTIVATION_ID_KEY);
            int count = activation.m_128451_(TRIGGER_ACTIVATION_COUNT_KEY);
            if (validTriggerStateId(id) && count > 0) {
                triggerActivations.put(id, Math.min(MAX_TRIGGER_ACTIVATION_COUNT, count));
            }
        }

        triggerDistanceProgress.clear();
        ListTag distanceValues = root.m_128437_(TRIGGER_DISTANCE_PROGRESS_KEY, 10);
        for (int index = 0; index < distanceValues.size()
                && triggerDistanceProgress.size() < MAX_TRIGGER_DISTANCE_PROGRESS; index++) {
            CompoundTag progress = distanceValues.m_128728_(index);
            String id = progress.m_128461_(TRIGGER_DISTANCE_ID_KEY);
            double value = progress.m_128459_(TRIGGER_DISTANCE_VALUE_KEY);
            if (validTriggerStateId(id) && Double.isFinite(value) && value > 0D) {
                triggerDistanceProgress.put(id, Math.min(MAX_TRIGGER_DISTANCE_VALUE, value));
            }
        }
        drawConstraints.clear();
        ListTag constraintValues = root.m_128437_(DRAW_CONSTRAINTS_KEY, 10);
        for (int index = 0; index < constraintValues.size()
                && drawConstraints.size() < MAX_DRAW_CONSTRAINTS; index++) {
            CompoundTag constraint = constraintValues.m_128728_(index);
            List<ResourceLocation> talents = readIds(constraint, DRAW_CONSTRAINT_TALENTS_KEY);
            List<ResourceLocation> categories = readIds(constraint, DRAW_CONSTRAINT_CATEGORIES_KEY);
            List<ResourceLocation> rarities = readIds(constraint, DRAW_CONSTRAINT_RARITIES_KEY);
            List<ResourceLocation> tags = readIds(constraint, DRAW_CONSTRAINT_TAGS_KEY);
            // A constraint needs at least one talent, category, rarity or tag filter, and a
            // guaranteed count from 1 to 5, or it is skipped. Its pool list may be empty.
            if (talents.isEmpty() && categories.isEmpty() && rarities.isEmpty() && tags.isEmpty()) continue;
            int guaranteed = constraint.m_128451_(DRAW_CONSTRAINT_GUARANTEED_KEY);
            if (guaranteed < 1 || guaranteed > 5) continue;
            drawConstraints.add(new QueueDrawConstraintAction(
                    talents, categories, rarities, tags, readIds(constraint, DRAW_CONSTRAINT_POOLS_KEY), guaranteed));
        }
        // Routed through setDrawTokens so saved values outside 0 to MAX_DRAW_TOKENS are clamped.
        setDrawTokens(root.m_128451_(DRAW_TOKENS_KEY));
        counterLifecycleTicks = Math.max(0L, root.m_128454_(COUNTER_LIFECYCLE_TICKS_KEY));
        drawSelections = Math.max(0L, root.m_128454_(DRAW_SELECTIONS_KEY));
        for (ResourceLocation talent : owned)
            acquisitions.putIfAbsent(talent, new Acquisition(counterLifecycleTicks, drawSelections));
    }

    /**
     * Cooldown ids currently follow the same rules as other trigger state ids.
     */
    private static boolean validTriggerCooldownId(String id) {
        return validTriggerStateId(id);
    }

    /**
     * Skips empty lists, so readIds sees an absent key and returns an empty list. At most
     * MAX_DRAW_CONSTRAINT_VALUES ids are written, in the spec's own order.
     */
    private static void putIds(CompoundTag parent, String key, List<ResourceLocation> values) {
        if (values.isEmpty()) return;
        ListTag list = new ListTag();
        values.stream().limit(MAX_DRAW_CONSTRAINT_VALUES)
                .forEach(value -> list.add(StringTag.m_129297_(value.toString())));
        parent.m_128365_(key, list);
    }
    /**
     * Duplicates and unparsable ids are dropped while keeping first-seen order; reading stops once
     * MAX_DRAW_CONSTRAINT_VALUES distinct ids are collected.
     */
    private static List<ResourceLocation> readIds(CompoundTag parent, String key) {
        ListTag values = parent.m_128437_(key, 8);
        LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
        for (int index = 0; index < values.size() && result.size() < MAX_DRAW_CONSTRAINT_VALUES; index++) {
            ResourceLocation value = ResourceLocation.m_135820_(values.m_128778_(index));
            if (value != null) result.add(value);
        }
        return List.copyOf(result);
    }

    /**
     * Writes ids sorted by string and truncated to MAX_TALENT_HISTORY, so when a set is larger,
     * the ids that sort last are not saved.
     */
    private static void putTalentIds(CompoundTag parent, String key, Set<ResourceLocation> values) {
        if (values.isEmpty()) return;
        ListTag list = new ListTag();
        values.stream().sorted(Comparator.comparing(ResourceLocation::toString)).limit(MAX_TALENT_HISTORY)
                .forEach(value -> list.add(StringTag.m_129297_(value.toString())));
        parent.m_128365_(key, list);
    }

    /**
     * Same de-duplicating read as readIds, but capped at MAX_TALENT_HISTORY.
     */
    private static List<ResourceLocation> readTalentIds(CompoundTag parent, String key) {
        ListTag values = parent.m_128437_(key, 8);
        LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
        for (int index = 0; index < values.size() && result.size() < MAX_TALENT_HISTORY; index++) {
            ResourceLocation value = ResourceLocation.m_135820_(values.m_128778_(index));
            if (value != null) result.add(value);
        }
        return List.copyOf(result);
    }

    // Item sources whose abbreviated trigger keys have already been considered for migration;
    // each source is migrated at most once, and only when it is explicitly unambiguous.
    // This set is not written to NBT and is cleared on load.
    private final Set<ResourceLocation> migratedItemTriggerSources = new HashSet<>();

    /**
     * The item is recorded as seen even when the unambiguous flag is false, so a later call for
     * the same item does nothing until the next load. Keys starting with the item id and '#' in
     * all three trigger maps are moved under 'item|'.
     */
    public void migrateItemTriggerState(ResourceLocation item, boolean legacyUnambiguous) {
        if (!migratedItemTriggerSources.add(item) || !legacyUnambiguous) return;
        String prefix = item + "#";
        migrateItemKeys(triggerCooldowns, prefix);
        migrateItemKeys(triggerActivations, prefix);
        migrateItemKeys(triggerDistanceProgress, prefix);
    }

    /**
     * Works on a copy of the keys so entries can be removed while iterating. If the 'item|' key
     * already exists, the existing value wins, and the old key's value is discarded.
     */
    private static <T> void migrateItemKeys(Map<String, T> values, String prefix) {
        for (String key : new ArrayList<>(values.keySet())) {
            if (!key.startsWith(prefix)) continue;
            T value = values.remove(key);
            values.putIfAbsent("item|" + key, value);
        }
    }

    /**
     * Trigger state for a talent lives under keys that start with its id and '#'. For example, a
     * talent 'mod:dash' owns keys such as 'mod:dash#...', and all of them are removed from the
     * three trigger maps.
     */
    private void clearTriggerState(ResourceLocation talent) {
        String prefix = talent + "#";
        triggerCooldowns.keySet().removeIf(id -> id.startsWith(prefix));
        triggerActivations.keySet().removeIf(id -> id.startsWith(prefix));
        triggerDistanceProgress.keySet().removeIf(id -> id.startsWith(prefix));
    }

    /**
     * Rejects null, blank and over-long ids. Every trigger map read and write goes through this
     * check, so such ids can never be stored.
     */
    private static boolean validTriggerStateId(String id) {
        return id != null && !id.isBlank() && id.length() <= MAX_TRIGGER_COOLDOWN_ID_LENGTH;
    }

    /**
     * Grant-time snapshot of the two clocks; both components are non-negative, since the clocks
     * never go below 0 and loading raises negative stamps to 0.
     */
    private record Acquisition(long tick, long draw) {}
}

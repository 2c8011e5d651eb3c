/*
 * Runs the triggers registered for a game event against one server player and returns how many
 * actions they applied. Every public fire method ends in executeEvent, which looks up the event's
 * bindings in the active snapshot and keeps those owned by the player's live talents or equipped
 * items. Each binding then passes these gates in order: distance interval, condition, activation
 * limit, cooldown and chance. A binding that passes hands its actions to ActionChainEngine, and
 * its activation count and last activation tick are then stored on the player. Shared counters
 * feed diagnostics(), and each outcome goes to the trace buffer while tracing is on.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.LivingEntityTarget;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.player.PlayerTalents;
import com.belmeza.talenteditor.player.TalentCapabilities;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class TalentTriggerService {
    /**
     * Per-thread set of player and event pairs that are currently running. If an action fires the
     * same event for the same player again, the nested call is refused instead of recursing.
     */
    private final ThreadLocal<Set<ExecutionKey>> activeExecutions = ThreadLocal.withInitial(HashSet::new);
    /**
     * These counters are summed by diagnostics(). Each sum is read on its own, so under concurrent
     * updates the values don't form one consistent snapshot.
     */
    private final LongAdder eventCalls = new LongAdder();
    private final LongAdder matchedTriggers = new LongAdder();
    private final LongAdder appliedActions = new LongAdder();
    private final LongAdder cooldownSkips = new LongAdder();
    private final LongAdder chanceMisses = new LongAdder();
    private final LongAdder activationLimitSkips = new LongAdder();
    private final LongAdder reentrantSkips = new LongAdder();
    private final TriggerTraceBuffer trace = new TriggerTraceBuffer();

    public int fire(ResourceLocation event, ServerPlayer owner, Entity eventEntity, DamageSource damage) {
        // Events without an amount carry 0 and no damage state, so their actions get null damage
        // access.
        return fire(event, owner, eventEntity, damage, ItemStack.f_41583_, null);
    }

    public int fire(ResourceLocation event, ServerPlayer owner, Entity eventEntity, DamageSource damage,
                    ItemStack eventItem, BlockState eventBlock) {
        return executeEvent(event, owner, eventEntity, damage, eventItem, eventBlock, null, 0, null);
    }

    /**
     * For events about a talent, the talent id goes into the condition context, and no entity,
     * damage or block is attached.
     */
    public int fireTalent(ResourceLocation event, ServerPlayer owner, ResourceLocation eventTalentId) {
        return executeEvent(event, owner, null, null, ItemStack.f_41583_, null, eventTalentId, 0, null);
    }

    public int fireMovement(ServerPlayer owner, double horizontalDistance) {
        // NaN, infinite, zero and negative distances are dropped before any lookup, so they never
        // reach the distance interval gate. For example, 0.0 returns 0.
        if (!Double.isFinite(horizontalDistance) || horizontalDistance <= 0.0) return 0;
        return executeEvent(TalentEventTypes.PLAYER_MOVE_DISTANCE, owner, null, null, ItemStack.f_41583_,
                null, null, horizontalDistance, null);
    }

    public int fireSubmission(ServerPlayer owner, ItemStack submittedItem, int count) {
        // The submitted count becomes the event amount that conditions and numeric expressions
        // see.
        return executeEvent(TalentEventTypes.ITEM_SUBMITTED, owner, null, null, submittedItem,
                null, null, count, null);
    }

    public int fireAmount(ResourceLocation event, ServerPlayer owner, Entity eventEntity,
                          DamageSource damage, double amount) {
        // Unlike in fireMovement, a non-finite amount is replaced by 0 rather than rejected.
        if (!Double.isFinite(amount)) amount = 0;
        return executeEvent(event, owner, eventEntity, damage, owner.m_21205_(),
                null, null, amount, null);
    }

    public DamageResult fireDamage(ResourceLocation event, ServerPlayer owner, Entity eventEntity,
                                   DamageSource damage, float amount) {
        // One state, starting at the clamped amount, is shared by every action of every binding,
        // so later bindings see the changes earlier ones made. The result reports the final amount
        // and whether any action canceled.
        DamageState state = new DamageState(amount);
        int applied = executeEvent(event, owner, eventEntity, damage, owner.m_21205_(),
                null, null, amount, state);
        return new DamageResult(applied, state.amount, state.canceled);
    }

    private int executeEvent(ResourceLocation event, ServerPlayer owner, Entity eventEntity,
                             DamageSource damage, ItemStack eventItem, BlockState eventBlock,
                             ResourceLocation eventTalentId, double eventAmount,
                             DamageState damageState) {
        List<TriggerBinding> registered = (List<TriggerBinding>) TalentEditorMod.SNAPSHOTS.active()
                .triggersByEvent().get(event);
        // When nothing is registered for the event, the method returns 0 without counting an event
        // call.
        if (registered == null || registered.isEmpty()) return 0;
        eventCalls.increment();

        Set<ResourceLocation> liveTalentIds = PlayerTalents.triggerSources(owner);
        Set<ResourceLocation> liveItemIds = ConfiguredItem.equippedDefinitionIds(owner);
        // This ownership check runs before the re-entry guard. Events with no live binding for
        // this player are counted in eventCalls but are neither guarded nor traced.
        if (registered.stream().noneMatch(binding -> binding.ownedBy(liveTalentIds, liveItemIds))) return 0;
        ExecutionKey key = new ExecutionKey(owner.m_20148_(), event);
        Set<ExecutionKey> active = activeExecutions.get();
        // add returns false when this thread is already running this event for this player. The
        // nested call then applies nothing and counts a reentrant skip. A different event, or
        // another player, may still nest.
        if (!active.add(key)) {
            reentrantSkips.increment();
            return 0;
        }
        try {
            ConditionEvaluator.Context condition = ConditionEvaluator.eventContext(
                    owner, eventEntity, damage, eventItem, eventBlock, eventTalentId);
            int applied = 0;
            // The tick is read once per event, so every binding's cooldown check and stored
            // activation use the same tick.
            long tick = PlayerTalents.counterLifecycleTicks(owner);
            List<TriggerBinding> owned = TalentTriggerEngine.ownedBindings(registered, liveTalentIds, liveItemIds);
            for (TriggerBinding binding : owned) {
                // For item-sourced bindings, the player's stored trigger state is migrated first,
                // flagged by whether the id is missing from the active talents. This happens
                // before any state key is read below.
                if (binding.sourceKind() == DefinitionKind.ITEM) {
                    owner.getCapability(TalentCapabilities.PLAYER_TALENTS)
                            .ifPresent(data -> data.migrateItemTriggerState(binding.talentId(),
                                    !TalentEditorMod.SNAPSHOTS.active().talents().containsKey(binding.talentId())));
                }
                double chance = effectiveChance(owner, binding);
                String stateKey = cooldownKey(binding);
                // Movement bindings must clear their distance interval before the condition is
                // tested. A binding that doesn't is skipped without a trace entry.
                if (event.equals(TalentEventTypes.PLAYER_MOVE_DISTANCE) && !PlayerTalents.claimTriggerDistanceInterval(
                        owner, stateKey, eventAmount, binding.trigger().distanceInterval())) continue;
                // The resolver reads the damage amount as it stands now, after any changes from
                // earlier bindings' actions. Outside damage events it reads 0.
                var resolver = NumericExpressionRuntime.resolver(owner, eventEntity, eventAmount,
                        damageState == null ? 0 : damageState.amount, binding.talentId());
                if (!ConditionEvaluator.test(binding.trigger().condition(), condition, resolver)) {
                    trace(owner, event, binding, TriggerTraceEntry.Outcome.CONDITION_MISS, chance, 0);
                    continue;
                }
                // Counted as soon as the condition passes, before the limit, cooldown and chance
                // gates, so a matched trigger may still apply nothing.
                matchedTriggers.increment();
                // A limit of 0 or less means unlimited. Otherwise, both the engine's count check
                // and canRecordTriggerActivation must allow another activation.
                if (binding.trigger().activationLimit() > 0) {
                    int activations = PlayerTalents.triggerActivationCount(owner, stateKey);
                    if (TalentTriggerEngine.activationLimitReached(activations, binding.trigger().activationLimit())
                            || !PlayerTalents.canRecordTriggerActivation(owner, stateKey)) {
                        activationLimitSkips.increment();
                        trace(owner, event, binding, TriggerTraceEntry.Outcome.ACTIVATION_LIMIT, chance, 0);
                        continue;
                    }
                }
                long last = PlayerTalents.triggerLastActivation(owner, stateKey);
                // Compares the last stored tick with this event's tick. A last activation is
                // stored only when cooldownTicks is positive.
                if (TalentTriggerEngine.coolingDown(last, tick, binding.trigger().cooldownTicks())) {
                    cooldownSkips.increment();
                    trace(owner, event, binding, TriggerTraceEntry.Outcome.COOLDOWN, chance, 0);
                    continue;
                }
                // A chance of 0 or below always misses, and 1.0 or above never reaches the random
                // draw. Only values in between draw a number, and chancePasses judges it. For
                // example, 1.0 skips the draw, while 0.25 draws.
                if (chance <= 0
                        || chance < 1.0 && !TalentTriggerEngine.chancePasses(
                        chance, owner.m_217043_().m_188500_())) {
                    chanceMisses.increment();
                    trace(owner, event, binding, TriggerTraceEntry.Outcome.CHANCE_MISS, chance, 0);
                    continue;
                }
                // Action conditions see the damage amount as changed by earlier actions in the chain.
                ActionChainEngine.Result chain = ActionChainEngine.execute(binding.trigger().actions(),
                        binding.trigger().failureActions(), binding.trigger().actionFailurePolicy(),
                        action -> ActionConditionRuntime.active(action, condition,
                                NumericExpressionRuntime.resolver(owner, eventEntity, eventAmount,
                                        damageState == null ? 0 : damageState.amount, binding.talentId())),
                        action -> execute(action, owner, eventEntity, damage, eventAmount,
                                binding.talentId(), damageState), trace.enabled());
                // The limit and cooldown state follows activated, not the applied count, so a
                // chain that didn't activate neither uses up an activation nor starts a cooldown.
                boolean activated = chain.activated();
                int triggerApplied = chain.appliedActions();
                applied += triggerApplied;
                appliedActions.add(triggerApplied);
                if (activated && binding.trigger().activationLimit() > 0) {
                    PlayerTalents.incrementTriggerActivation(owner, stateKey);
                }
                if (activated && binding.trigger().cooldownTicks() > 0) {
                    PlayerTalents.setTriggerLastActivation(owner, stateKey, tick);
                }
                trace(owner, event, binding, activated
                                ? TriggerTraceEntry.Outcome.ACTIVATED
                                : TriggerTraceEntry.Outcome.NO_ACTION_APPLIED,
                        chance, triggerApplied, chain.attemptedActions(), chain.actionResults());
            }
            return applied;
        } finally {
            // Runs even when an action throws, so the key never lingers. The thread-local set is
            // dropped once it is empty, so idle threads keep no entry.
            active.remove(key);
            if (active.isEmpty()) activeExecutions.remove();
        }
    }

    private static boolean execute(CompiledAction action, ServerPlayer owner, Entity eventEntity,
                                   DamageSource damage, double eventAmount, ResourceLocation talentId,
                                   DamageState damageState) {
        // Adapter over the shared DamageState. It exists only for damage events, so actions
        // elsewhere get null damage access.
        RuntimeActionExecutor.DamageAccess damageAccess = damageState == null ? null :
                new RuntimeActionExecutor.DamageAccess() {
                    @Override public float amount() { return damageState.amount; }
                    @Override public void amount(float amount) { damageState.amount = amount; }
                    @Override public boolean canceled() { return damageState.canceled; }
                    @Override public void cancel() { damageState.canceled = true; }
                };
        // The action goes through ConditionalAction.unwrap before running. Whether it runs at all
        // was decided earlier by the chain's activity predicate.
        return RuntimeActionExecutor.execute(ConditionalAction.unwrap(action), new RuntimeActionExecutor.Context(
                owner, eventEntity, damage, eventAmount, talentId, damageAccess));
    }

    private static List<LivingEntity> targets(LivingEntityTarget mode, ServerPlayer owner,
                                              Entity eventEntity, DamageSource damage,
                                              double radius) {
        if (mode == LivingEntityTarget.NEARBY) {
            return owner.m_284548_().m_6443_(LivingEntity.class,
                    owner.m_20191_().m_82400_(radius),
                    candidate -> candidate != owner && candidate.m_6084_());
        }
        Entity selected = switch (mode) {
            case SELF -> owner;
            case EVENT_ENTITY -> eventEntity;
            case DAMAGE_SOURCE -> damage == null ? null : damage.m_7639_();
            case NEARBY -> null;
        };
        return selected instanceof LivingEntity living && living.m_6084_() ? List.of(living) : List.of();
    }

    /**
     * The state key for cooldown, activation count and distance interval state. Item bindings get
     * a prefix; see TriggerBinding.stateKey.
     */
    static String cooldownKey(TriggerBinding binding) {
        return binding.stateKey();
    }

    /**
     * Only one modifier source applies, checked in the order attribute, counter, category, and any
     * later ones are ignored. An attribute unknown to the registry, or absent on the player, falls
     * back to the base chance rather than trying the counter.
     */
    private static double effectiveChance(ServerPlayer owner, TriggerBinding binding) {
        double base = binding.trigger().chance();
        if (binding.trigger().chanceAttribute().isPresent()) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES
                    .getValue(binding.trigger().chanceAttribute().orElseThrow());
            AttributeInstance instance = attribute == null ? null : owner.m_21051_(attribute);
            return instance == null ? base : TalentTriggerEngine.effectiveChance(base,
                    instance.m_22135_(), binding.trigger().chancePerPoint());
        }
        if (binding.trigger().chanceCounter().isPresent()) {
            return TalentTriggerEngine.effectiveChance(base, PlayerTalents.counter(
                    owner, binding.trigger().chanceCounter().orElseThrow()),
                    binding.trigger().chancePerPoint());
        }
        if (binding.trigger().chanceCategory().isPresent()) {
            ResourceLocation category = binding.trigger().chanceCategory().orElseThrow();
            // Counts the player's category sources that resolve in the active snapshot, are
            // enabled and available, and list the category. For example, three such talents with
            // base 0.1 pass a count of 3 to the engine along with chancePerPoint.
            long count = PlayerTalents.categorySources(owner).stream()
                    .map(TalentEditorMod.SNAPSHOTS.active().talents()::get)
                    .filter(Objects::nonNull)
                    .filter(talent -> talent.enabled() && talent.available())
                    .filter(talent -> talent.categories().contains(category))
                    .count();
            return TalentTriggerEngine.effectiveChance(base, count,
                    binding.trigger().chancePerPoint());
        }
        return base;
    }

    /**
     * Short form used for skips: attempted actions are set equal to applied ones, and no
     * per-action results are kept.
     */
    private void trace(ServerPlayer owner, ResourceLocation event, TriggerBinding binding,
                       TriggerTraceEntry.Outcome outcome, double chance, int actions) {
        // Checked here so the tick and player name are not looked up while tracing is off.
        if (!trace.enabled()) return;
        trace.record(PlayerTalents.counterLifecycleTicks(owner), owner.m_36316_().getName(),
                event, binding, outcome, chance, actions);
    }

    private void trace(ServerPlayer owner, ResourceLocation event, TriggerBinding binding,
                       TriggerTraceEntry.Outcome outcome, double chance, int appliedActions,
                       int attemptedActions, List<TriggerTraceEntry.ActionResult> actions) {
        if (!trace.enabled()) return;
        trace.record(PlayerTalents.counterLifecycleTicks(owner), owner.m_36316_().getName(),
                event, binding, outcome, chance, appliedActions, attemptedActions, actions);
    }

    public void setTraceEnabled(boolean enabled) {
        trace.setEnabled(enabled);
    }

    public void clearTrace() {
        trace.clear();
    }

    public List<TriggerTraceEntry> recentTrace(int limit) {
        return trace.recent(limit);
    }

    public TriggerTraceBuffer.Snapshot traceStatus() {
        return trace.snapshot();
    }

    public Diagnostics diagnostics() {
        return new Diagnostics(eventCalls.sum(), matchedTriggers.sum(), appliedActions.sum(),
                cooldownSkips.sum(), chanceMisses.sum(), activationLimitSkips.sum(),
                reentrantSkips.sum());
    }

    /**
     * Identifies one player's run of one event in the re-entry guard. Record equality lets a
     * repeated key match.
     */
    private record ExecutionKey(UUID player, ResourceLocation event) {}
    private static final class DamageState {
        private float amount;
        private boolean canceled;
        private DamageState(float amount) {
            // Negative, NaN and infinite amounts become 0. For example, -3.5 gives 0, while 7.0
            // stays 7.0.
            this.amount = Float.isFinite(amount) ? Math.max(0, amount) : 0;
        }
    }
    /**
     * amount is the final damage, possibly changed by actions. canceled is true once any action
     * has called cancel.
     */
    public record DamageResult(int appliedActions, float amount, boolean canceled) {}
    public record Diagnostics(long eventCalls, long matchedTriggers, long appliedActions,
                              long cooldownSkips, long chanceMisses, long activationLimitSkips,
                              long reentrantSkips) {}
}

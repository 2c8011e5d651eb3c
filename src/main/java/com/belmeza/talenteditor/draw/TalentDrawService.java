/*
 * Runs the server side of talent draws for each player: `open` builds a session of offered talents
 * from a pool, `refresh` rerolls those offers using a free refresh or a draw token, and `select`
 * grants or resolves one offer and closes the session. Sessions sit in one map keyed per player,
 * and a session is dropped when its id does not match or when the active snapshot revision has
 * changed. Offer generation first filters and sorts the eligible talents. Queued draw constraints
 * then reserve slots, and the rest are filled by a two-stage weighted pick: a rarity weighted by
 * pool weight and luck, then a talent weighted by its offer weight. A pity streak can force the
 * first pick of a stage into rarities at or above a threshold, and `select` expects the session id
 * that `open` or `refresh` returned.
 */
package com.belmeza.talenteditor.draw;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.DrawRefreshBonusAction;
import com.belmeza.talenteditor.domain.DuplicatePolicy;
import com.belmeza.talenteditor.domain.QueueDrawConstraintAction;
import com.belmeza.talenteditor.domain.RarityDefinition;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.domain.TalentPoolDefinition;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.player.PlayerTalents;
import com.belmeza.talenteditor.runtime.ActionConditionRuntime;
import com.belmeza.talenteditor.runtime.ConditionEvaluator;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import com.belmeza.talenteditor.runtime.TalentAttributeRuntime;
import com.belmeza.talenteditor.runtime.TalentEventTypes;
import com.belmeza.talenteditor.runtime.TalentLifecycleService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds no state besides the session map, and every instance method that reads or writes that map
 * is synchronized or is only called from a synchronized method.
 */
public final class TalentDrawService {

    /**
     * At most one session per player; a later put from open or refresh replaces the player's
     * previous session.
     */
    private final Map<UUID, DrawSession> sessions = new LinkedHashMap<>();

    /**
     * Reuses the player's current session when it is for the same pool and snapshot revision, so
     * reopening does not reroll. When the pool excludes owned talents, reuse also requires that no
     * offer has since become owned. Otherwise it draws fresh offers, consumes the queued
     * constraints and stores a new session.
     */
    public synchronized DrawResult open(ServerPlayer player, ResourceLocation poolId) {
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        TalentPoolDefinition pool = snapshot.pools().get(poolId);
        // Runs before any use of pool, because validateStart reports a missing pool as
        // POOL_NOT_FOUND instead of letting the later pool accesses fail.
        DrawResult validation = validateStart(player, pool);
        if (validation != null) {
            return validation;
        }
        DrawSession existing = sessions.get(player.m_20148_());
        Set<ResourceLocation> owned = PlayerTalents.owned(player);
        Set<ResourceLocation> history = PlayerTalents.talentHistory(player);
        ConditionEvaluator.Context conditionContext = ConditionEvaluator.context(player);
        if (existing != null && existing.poolId().equals(poolId)
            && existing.definitionRevision() == snapshot.revision()
            && (!pool.excludeOwned() || existing.offers().stream().noneMatch(owned::contains))) {
            return DrawResult.session(DrawResult.Status.READY, existing);
        }
        double luck = luckValue(player, pool);
        boolean pityActive = pityActive(player, pool);
        // A new generator is built on each call, seeded from a value taken from the player, and is
        // shared by every weighted pick of this draw.
        Random random = new Random(player.m_217043_().m_188505_());
        List<QueueDrawConstraintAction> constraints =
            PlayerTalents.drawConstraintsForPool(player, pool.id(), pool.choices());
        List<ResourceLocation> offers = generateOffersWithConstraints(
            snapshot, pool, owned, history, conditionContext, luck, pityActive, constraints, random);
        if (offers.isEmpty()) {
            return DrawResult.failed(DrawResult.Status.NO_ELIGIBLE_TALENT);
        }
        // Constraints are consumed only after a non-empty offer list exists, so a draw that finds
        // nothing leaves them queued. The count passed is the number fetched for this pool.
        PlayerTalents.consumeDrawConstraints(player, pool.id(), constraints.size());
        // The refresh allowance is the pool's base plus bonuses from the player's active sources,
        // capped at 1000; for example, a base of 2 and a bonus of 3 give 5 free refreshes.
        DrawSession session = new DrawSession(UUID.randomUUID(), player.m_20148_(), poolId,
            snapshot.revision(), offers, Math.min(1000,
            pool.refreshes() + refreshBonus(snapshot, player, PlayerTalents.activeSources(player), poolId)));
        sessions.put(player.m_20148_(), session);
        return DrawResult.session(DrawResult.Status.READY, session);
    }

    /**
     * Rerolls the offers of an existing session. While refreshesRemaining is above zero the reroll
     * is free and decrements it; otherwise it costs one draw token and needs at least two, so a
     * token is still left for select.
     */
    public synchronized DrawResult refresh(ServerPlayer player, UUID sessionId) {
        DrawSession current = validSession(player, sessionId);
        if (current == null) {
            return DrawResult.failed(DrawResult.Status.SESSION_EXPIRED);
        }
        boolean freeRefresh = current.refreshesRemaining() > 0;
        if (!freeRefresh && PlayerTalents.drawTokens(player) < 2) {
            return DrawResult.failed(DrawResult.Status.PAID_REFRESH_REQUIRES_TWO_TOKENS);
        }
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        TalentPoolDefinition pool = snapshot.pools().get(current.poolId());
        // Pool state and token count are checked again because the pool may have been disabled, or
        // tokens spent, since the session was opened.
        DrawResult validation = validateStart(player, pool);
        if (validation != null) {
            return validation;
        }
        Set<ResourceLocation> owned = PlayerTalents.owned(player);
        Set<ResourceLocation> history = PlayerTalents.talentHistory(player);
        ConditionEvaluator.Context context = ConditionEvaluator.context(player);
        double luck = luckValue(player, pool);
        boolean pity = pityActive(player, pool);
        Random random = new Random(player.m_217043_().m_188505_());
        List<QueueDrawConstraintAction> constraints =
            PlayerTalents.drawConstraintsForPool(player, pool.id(), pool.choices());
        // Offers are generated before any token is consumed, so a reroll that finds no eligible
        // talent costs nothing.
        List<ResourceLocation> offers = generateOffersWithConstraints(
            snapshot, pool, owned, history, context, luck, pity, constraints, random);
        if (offers.isEmpty()) {
            return DrawResult.failed(DrawResult.Status.NO_ELIGIBLE_TALENT);
        }
        // consumeDrawToken can still fail after the earlier count check; the player then gets the
        // same paid-refresh status and the session is left unchanged.
        if (!freeRefresh && !PlayerTalents.consumeDrawToken(player)) {
            return DrawResult.failed(DrawResult.Status.PAID_REFRESH_REQUIRES_TWO_TOKENS);
        }
        PlayerTalents.consumeDrawConstraints(player, pool.id(), constraints.size());
        // Keeps the session id and revision, so the client's id stays valid. After a paid refresh
        // the remaining free count is 0, because a paid refresh only happens once it was already
        // 0.
        DrawSession refreshed = new DrawSession(current.id(), current.playerId(), current.poolId(),
            current.definitionRevision(), offers, freeRefresh ? current.refreshesRemaining() - 1 : 0);
        sessions.put(player.m_20148_(), refreshed);
        TalentEditorMod.TRIGGERS.fire(
            TalentEventTypes.DRAW_REFRESHED, player, null, null);
        return DrawResult.session(DrawResult.Status.REFRESHED, refreshed);
    }

    /**
     * Resolves one offer. The talent is checked again against the current ownership, history and
     * conditions, because these may have changed since the offers were drawn. The outcome then
     * depends on whether the talent is already owned and on the pool's duplicate policy.
     */
    public synchronized DrawResult select(ServerPlayer player, UUID sessionId, ResourceLocation talentId) {
        DrawSession current = validSession(player, sessionId);
        if (current == null) {
            return DrawResult.failed(DrawResult.Status.SESSION_EXPIRED);
        }
        if (!current.offers().contains(talentId)) {
            return DrawResult.failed(DrawResult.Status.OFFER_INVALID);
        }
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        TalentPoolDefinition pool = snapshot.pools().get(current.poolId());
        DrawResult validation = validateStart(player, pool);
        if (validation != null) {
            return validation;
        }
        TalentDefinition talent = snapshot.talents().get(talentId);
        if (talent == null || !eligibleForPool(
            talent, snapshot, pool, PlayerTalents.owned(player),
            PlayerTalents.talentHistory(player), ConditionEvaluator.context(player))) {
            return DrawResult.failed(DrawResult.Status.OFFER_INVALID);
        }
        // Only reachable for pools whose policy lets owned talents be offered, because EXCLUDE
        // pools filter them out in eligibleForPool.
        if (PlayerTalents.owned(player).contains(talentId)) {
            if (pool.duplicatePolicy() == DuplicatePolicy.EXCLUDE) {
                return DrawResult.failed(DrawResult.Status.OFFER_INVALID);
            }
            // REFUND_TOKEN closes the session with no token-consuming call and no pity update,
            // then runs the shared selection tail.
            if (pool.duplicatePolicy() == DuplicatePolicy.REFUND_TOKEN) {
                sessions.remove(player.m_20148_());
                finishSelection(player, talentId);
                return DrawResult.resolved(DrawResult.Status.DUPLICATE_REFUNDED, talentId);
            }
            // Any other policy needs a configured counter, and orElseThrow throws
            // NoSuchElementException if the pool has none.
            ResourceLocation counter = pool.duplicateCounter().orElseThrow();
            // When the exchange is refused, the session stays open so the player can still pick a
            // different offer.
            if (!PlayerTalents.exchangeDrawTokenForCounter(player, counter, pool.duplicateCounterAmount())) {
                return DrawResult.resolved(DrawResult.Status.DUPLICATE_REWARD_FULL, talentId);
            }
            sessions.remove(player.m_20148_());
            recordPityOutcome(player, snapshot, pool, talent);
            finishSelection(player, talentId);
            return DrawResult.resolved(DrawResult.Status.DUPLICATE_COUNTER_GRANTED, talentId);
        }
        // A new talent needs a token; the session is kept on failure so the choice can be retried.
        if (PlayerTalents.drawTokens(player) <= 0) {
            return DrawResult.failed(DrawResult.Status.NO_DRAW_TOKEN);
        }
        // The selection is recorded here directly, which is why the tail below uses the variant
        // that does not record it a second time.
        PlayerTalents.recordDrawSelection(player);
        if (!PlayerTalents.acquireWithDrawToken(player, talentId)) {
            return DrawResult.failed(DrawResult.Status.NO_DRAW_TOKEN);
        }
        // The session is removed only after acquisition succeeds. Pity, presentation, attributes
        // and the client state update then run before the selection trigger and lifecycle
        // processing.
        sessions.remove(player.m_20148_());
        recordPityOutcome(player, snapshot, pool, talent);
        TalentEditorMod.PRESENTATIONS.acquired(player, talent, false);
        TalentAttributeRuntime.refresh(player);
        EditorNetwork.sendPlayerState(player, false);
        finishSelectionAfterRecorded(player, talentId);
        return DrawResult.acquired(talentId);
    }

    /**
     * Shared tail for the duplicate paths: it records the selection, then fires the trigger and
     * runs lifecycle processing.
     */
    private static void finishSelection(ServerPlayer player, ResourceLocation talentId) {
        PlayerTalents.recordDrawSelection(player);
        finishSelectionAfterRecorded(player, talentId);
    }

    /**
     * Fires DRAW_SELECTED before lifecycle processing, so handlers of the trigger run before the
     * player's lifecycle state is processed.
     */
    private static void finishSelectionAfterRecorded(ServerPlayer player, ResourceLocation talentId) {
        TalentEditorMod.TRIGGERS.fireTalent(
            TalentEventTypes.DRAW_SELECTED, player, talentId);
        TalentLifecycleService.process(player);
    }

    /**
     * Drops the player's session without touching tokens, constraints or pity.
     */
    public synchronized void removeSession(ServerPlayer player) {
        sessions.remove(player.m_20148_());
    }

    public static List<ResourceLocation> generateOffers(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Set<ResourceLocation> owned, RandomGenerator random
    ) {
        // Uses an empty condition context built from the owned set, so conditions are tested
        // without live player state.
        return generateOffers(
            snapshot, pool, owned, ConditionEvaluator.Context.empty(owned), random);
    }

    public static List<ResourceLocation> generateOffers(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Set<ResourceLocation> owned,
        ConditionEvaluator.Context conditionContext,
        RandomGenerator random
    ) {
        // Passing owned as history means no talent is excluded for having been owned before,
        // because a talent cannot be both absent from owned and present in history. Luck is 0 and
        // pity is off.
        return generateOffers(
            snapshot, pool, owned, owned, conditionContext, 0D, false, random);
    }

    public static List<ResourceLocation> generateOffers(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Set<ResourceLocation> owned,
        ConditionEvaluator.Context conditionContext,
        double luck, boolean pityActive, RandomGenerator random
    ) {
        return generateOffers(
            snapshot, pool, owned, owned, conditionContext, luck, pityActive, random);
    }

    /**
     * Base path without constraints: filter the eligible talents, then fill pool.choices() slots
     * by weighted picks.
     */
    public static List<ResourceLocation> generateOffers(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Set<ResourceLocation> owned,
        Set<ResourceLocation> history,
        ConditionEvaluator.Context conditionContext,
        double luck, boolean pityActive, RandomGenerator random
    ) {
        ArrayList<TalentDefinition> candidates = eligibleCandidates(
            snapshot, pool, owned, history, conditionContext);
        return selectCandidates(
            snapshot, pool, candidates, pool.choices(), luck, pityActive, random)
            .stream().map(TalentDefinition::id).toList();
    }

    /** Generate offers with one Queue rule that seeds up to its configured guaranteed count. */
    public static List<ResourceLocation> generateOffersWithConstraint(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Set<ResourceLocation> owned,
        ConditionEvaluator.Context conditionContext,
        double luck, boolean pityActive,
        QueueDrawConstraintAction constraint,
        RandomGenerator random
    ) {
        return generateOffersWithConstraint(
            snapshot, pool, owned, owned, conditionContext, luck, pityActive, constraint, random);
    }

    public static List<ResourceLocation> generateOffersWithConstraint(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Set<ResourceLocation> owned, Set<ResourceLocation> history,
        ConditionEvaluator.Context conditionContext,
        double luck, boolean pityActive,
        QueueDrawConstraintAction constraint,
        RandomGenerator random
    ) {
        return generateOffersWithConstraints(
            snapshot, pool, owned, history, conditionContext, luck, pityActive,
            List.of(constraint), random);
    }

    /**
     * Constraints are applied in list order. Each one that targets this pool reserves up to its
     * guaranteed count from the candidates it matches, while slots remain. The leftover slots are
     * then filled from the remaining candidates.
     */
    public static List<ResourceLocation> generateOffersWithConstraints(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Set<ResourceLocation> owned, Set<ResourceLocation> history,
        ConditionEvaluator.Context conditionContext,
        double luck, boolean pityActive,
        List<QueueDrawConstraintAction> constraints,
        RandomGenerator random
    ) {
        ArrayList<TalentDefinition> candidates = eligibleCandidates(
            snapshot, pool, owned, history, conditionContext);
        ArrayList<TalentDefinition> selected = new ArrayList<>();
        for (QueueDrawConstraintAction constraint : constraints) {
            if (!constraint.appliesTo(pool.id()) || selected.size() >= pool.choices()) {
                continue;
            }
            ArrayList<TalentDefinition> matches = candidates.stream()
                .filter(constraint::matches)
                .collect(Collectors.toCollection(ArrayList::new));
            if (matches.isEmpty()) {
                continue;
            }
            // For example, with 3 choices, 1 slot already taken and guaranteed = 5, this
            // constraint may reserve 2.
            int requiredCount = Math.min(
                pool.choices() - selected.size(), constraint.guaranteed());
            // Pity is only requested again if no pick so far meets the threshold, so at most one
            // forced pity pick is made per draw.
            boolean pitySatisfied = pityActive && selected.stream().anyMatch(talent ->
                    satisfiesPity(snapshot, pool, talent));
            List<TalentDefinition> reserved = selectCandidates(snapshot, pool, matches,
                requiredCount, luck, pityActive && !pitySatisfied, random);
            selected.addAll(reserved);
            // Reserved talents leave the candidate list, so later constraints and the final fill
            // cannot offer them twice.
            candidates.removeAll(reserved);
        }
        boolean pitySatisfied = pityActive && selected.stream().anyMatch(talent ->
            satisfiesPity(snapshot, pool, talent));
        // Skipped when the constraints have already filled every slot.
        if (selected.size() < pool.choices()) {
            selected.addAll(selectCandidates(snapshot, pool, candidates,
                pool.choices() - selected.size(), luck,
                pityActive && !pitySatisfied, random));
        }
        return selected.stream().map(TalentDefinition::id).toList();
    }

    private static ArrayList<TalentDefinition> eligibleCandidates(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Set<ResourceLocation> owned,
        Set<ResourceLocation> history,
        ConditionEvaluator.Context conditionContext
    ) {
        // Sorting by id string makes the candidate order, and so the picks for a given random
        // sequence, independent of the snapshot map's iteration order.
        return snapshot.talents().values().stream()
            .filter(talent -> eligibleForPool(
                talent, snapshot, pool, owned, history, conditionContext))
            .sorted(Comparator.comparing(talent -> talent.id().toString()))
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Picks up to limit distinct talents without replacement; fewer are returned if the candidates
     * run out or no rarity has positive weight. The result is an immutable copy.
     */
    private static List<TalentDefinition> selectCandidates(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        List<TalentDefinition> source, int limit,
        double luck, boolean pityActive, RandomGenerator random
    ) {
        ArrayList<TalentDefinition> candidates = new ArrayList<>(source);
        ArrayList<TalentDefinition> result = new ArrayList<>();
        while (!candidates.isEmpty() && result.size() < limit) {
            // Candidates are regrouped on every pass because each pick removes one; grouping keeps
            // the candidate order within each rarity.
            LinkedHashMap<ResourceLocation, List<TalentDefinition>> byRarity = new LinkedHashMap<>();
            for (TalentDefinition talent : candidates) {
                byRarity.computeIfAbsent(talent.rarity(), ignored -> new ArrayList<>()).add(talent);
            }
            // pity guarantee: while pity is active, the first offer is drawn from rarities at or
            // above the threshold rarity; if none are present it falls through to the normal
            // weighted pick so the draw is never starved of candidates.
            ResourceLocation selectedRarity = null;
            // Pity only shapes the first pick of this call, checked through result.isEmpty().
            if (result.isEmpty() && pityActive && pool.pityRarity().isPresent()) {
                int minimumOrder = snapshot.rarities().get(pool.pityRarity().orElseThrow()).order();
                LinkedHashMap<ResourceLocation, List<TalentDefinition>> pityCandidates = new LinkedHashMap<>();
                byRarity.forEach((rarityId, values) -> {
                    RarityDefinition rarity = snapshot.rarities().get(rarityId);
                    if (rarity != null && rarity.order() >= minimumOrder) {
                        pityCandidates.put(rarityId, values);
                    }
                });
                selectedRarity = weightedRarity(snapshot, pool, pityCandidates, luck, random);
            }
            // Also covers the pity case where no rarity clears the threshold, since weightedRarity
            // returns null for an empty map.
            if (selectedRarity == null) {
                selectedRarity = weightedRarity(snapshot, pool, byRarity, luck, random);
            }
            if (selectedRarity == null) {
                break;
            }
            TalentDefinition selected = weightedTalent(byRarity.get(selectedRarity), random);
            // A null pick means the rarity's talent weights do not form a usable positive finite
            // total. That whole rarity is dropped so the loop cannot keep choosing it forever.
            if (selected == null) {
                ResourceLocation emptyRarity = selectedRarity;
                candidates.removeIf(talent -> talent.rarity().equals(emptyRarity));
                continue;
            }
            result.add(selected);
            candidates.remove(selected);
        }
        return List.copyOf(result);
    }

    // does this candidate satisfy the pool's pity rarity threshold, i.e. is it rare enough
    // to clear the bad-luck streak counter? (order >= pity rarity order)
    private static boolean satisfiesPity(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool, TalentDefinition talent
    ) {
        if (pool.pityRarity().isEmpty()) {
            return false;
        }
        RarityDefinition threshold = snapshot.rarities().get(pool.pityRarity().orElseThrow());
        RarityDefinition rarity = snapshot.rarities().get(talent.rarity());
        return threshold != null && rarity != null && rarity.order() >= threshold.order();
    }

    /**
     * Returns 0 when the pool names no luck attribute, the attribute is not registered, or the
     * player has no instance of it; any other value is clamped to [-1024, 1024].
     */
    public static double luckValue(ServerPlayer player, TalentPoolDefinition pool) {
        if (pool.luckAttribute().isEmpty()) {
            return 0D;
        }
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(pool.luckAttribute().orElseThrow());
        return attribute == null || player.m_21051_(attribute) == null
            ? 0D : clampLuck(player.m_21051_(attribute).m_22135_());
    }

    public static int refreshBonus(
        RuntimeSnapshot snapshot, Set<ResourceLocation> owned, ResourceLocation poolId
    ) {
        // Without a player, conditional bonuses are counted whether or not their condition is
        // active.
        return refreshBonus(snapshot, null, owned, poolId);
    }

    /**
     * Sums the amounts of DrawRefreshBonusAction effects that target this pool, taken from
     * enabled, available talents in the given set. A long total and an early return at 1000 keep
     * the result within int range and equal to the cap used in open.
     */
    private static int refreshBonus(
        RuntimeSnapshot snapshot, ServerPlayer player,
        Set<ResourceLocation> owned, ResourceLocation poolId
    ) {
        long total = 0L;
        for (ResourceLocation talentId : owned) {
            TalentDefinition talent = snapshot.talents().get(talentId);
            if (talent == null || !talent.enabled() || !talent.available()) {
                continue;
            }
            for (CompiledAction configured : talent.activeEffects()) {
                // with a player, a conditional refresh bonus only counts while its condition is active
                if (player != null && !ActionConditionRuntime.active(
                    configured, player, talentId)) {
                    continue;
                }
                // Conditional wrappers are unwrapped so a bonus nested inside one is still
                // recognised.
                CompiledAction action = ConditionalAction.unwrap(configured);
                if (action instanceof DrawRefreshBonusAction bonus && bonus.appliesTo(poolId)) {
                    total += bonus.amount();
                    if (total >= 1000L) {
                        return 1000;
                    }
                }
            }
        }
        return (int) total;
    }

    public static Map<ResourceLocation, Double> rarityProbabilities(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool, double luck
    ) {
        // A null rarity filter means every enabled, offerable rarity is included, whether or not
        // any talent of it is currently eligible.
        return rarityProbabilities(snapshot, pool, luck, null);
    }

    /** Normalized public rarity odds for this player's current eligible candidate set. */
    public static Map<ResourceLocation, Double> rarityProbabilitiesForPlayer(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool, ServerPlayer player
    ) {
        Set<ResourceLocation> owned = PlayerTalents.owned(player);
        Set<ResourceLocation> history = PlayerTalents.talentHistory(player);
        ConditionEvaluator.Context context = ConditionEvaluator.context(player);
        // Limits the odds to rarities that have at least one talent this player could be offered
        // right now.
        Set<ResourceLocation> eligibleRarities = snapshot.talents().values().stream()
            .filter(talent -> eligibleForPool(
                talent, snapshot, pool, owned, history, context))
            .map(TalentDefinition::rarity).collect(Collectors.toSet());
        return rarityProbabilities(snapshot, pool, luckValue(player, pool), eligibleRarities);
    }

    /**
     * Normalizes the effective weights into shares of 1. For example, weights 3 and 1 give 0.75
     * and 0.25. Rarities whose weight is not positive are omitted, and an empty map is returned
     * when the total is zero or not finite.
     */
    private static Map<ResourceLocation, Double> rarityProbabilities(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool, double luck,
        Set<ResourceLocation> eligibleRarities
    ) {
        LinkedHashMap<ResourceLocation, Double> weights = new LinkedHashMap<>();
        snapshot.rarities().values().stream()
            .filter(RarityDefinition::enabled)
            .filter(RarityDefinition::offerable)
            .filter(rarity -> eligibleRarities == null || eligibleRarities.contains(rarity.id()))
            .sorted(Comparator.comparingInt(RarityDefinition::order)
                .thenComparing(rarity -> rarity.id().toString()))
            .forEach(rarity -> {
                double weight = effectiveRarityWeight(pool, rarity, luck);
                if (weight > 0D) {
                    weights.put(rarity.id(), weight);
                }
            });
        double total = weights.values().stream()
            .mapToDouble(Double::doubleValue).sum();
        if (total <= 0D || !Double.isFinite(total)) {
            return Map.of();
        }
        LinkedHashMap<ResourceLocation, Double> probabilities = new LinkedHashMap<>();
        weights.forEach((rarity, weight) -> probabilities.put(rarity, weight / total));
        return Map.copyOf(probabilities);
    }

    /**
     * Any mismatch of player session, id or snapshot revision removes the stored session, so a
     * stale session cannot be refreshed or selected later.
     */
    private DrawSession validSession(ServerPlayer player, UUID sessionId) {
        DrawSession current = sessions.get(player.m_20148_());
        if (current == null || !current.id().equals(sessionId)
            || current.definitionRevision() != TalentEditorMod.SNAPSHOTS.active().revision()) {
            sessions.remove(player.m_20148_());
            return null;
        }
        return current;
    }

    /**
     * Returns null when the draw may proceed, otherwise the first failure in this order: missing
     * pool, disabled pool, no tokens, owned-limit reached.
     */
    private DrawResult validateStart(ServerPlayer player, TalentPoolDefinition pool) {
        if (pool == null) {
            return DrawResult.failed(DrawResult.Status.POOL_NOT_FOUND);
        }
        if (!pool.enabled()) {
            return DrawResult.failed(DrawResult.Status.POOL_DISABLED);
        }
        if (PlayerTalents.drawTokens(player) <= 0) {
            return DrawResult.failed(DrawResult.Status.NO_DRAW_TOKEN);
        }
        // The limit is inclusive: a player who owns exactly maxOwned talents cannot draw from this
        // pool.
        if (PlayerTalents.owned(player).size() >= pool.maxOwned()) {
            return DrawResult.failed(DrawResult.Status.OWNED_LIMIT_REACHED);
        }
        return null;
    }

    private static boolean eligibleForPool(
        TalentDefinition talent, RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Set<ResourceLocation> owned,
        Set<ResourceLocation> history,
        ConditionEvaluator.Context conditionContext
    ) {
        // Talents with a non-positive offer weight are removed here, before they could reach
        // weightedTalent.
        if (!talent.enabled() || !talent.available()
            || !talent.offer().enabled() || talent.offer().weight() <= 0D) {
            return false;
        }
        // An empty pool list in the offer means the talent may appear in every pool.
        if (!talent.offer().pools().isEmpty()
            && !talent.offer().pools().contains(pool.id())) {
            return false;
        }
        // A talent that was owned before but is no longer owned is not offered again.
        if (!owned.contains(talent.id()) && history.contains(talent.id())) {
            return false;
        }
        if (pool.duplicatePolicy() == DuplicatePolicy.EXCLUDE && owned.contains(talent.id())) {
            return false;
        }
        if (!ConditionEvaluator.test(talent.acquireCondition(), conditionContext)) {
            return false;
        }
        // The rarity must exist, be enabled and offerable, and carry positive base weight in this
        // pool, so rarityWeight is only called for rarities that exist.
        RarityDefinition rarity = snapshot.rarities().get(talent.rarity());
        return rarity != null && rarity.enabled() && rarity.offerable()
            && pool.rarityWeight(rarity) > 0D;
    }

    /**
     * Rarities missing from the snapshot, or with non-positive effective weight, are left out of
     * the pick; a null result means none remain.
     */
    private static ResourceLocation weightedRarity(
        RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        Map<ResourceLocation, List<TalentDefinition>> byRarity,
        double luck, RandomGenerator random
    ) {
        ArrayList<Map.Entry<ResourceLocation, Double>> weighted = new ArrayList<>();
        for (ResourceLocation rarityId : byRarity.keySet()) {
            RarityDefinition rarity = snapshot.rarities().get(rarityId);
            if (rarity == null) {
                continue;
            }
            double weight = effectiveRarityWeight(pool, rarity, luck);
            if (weight > 0D) {
                weighted.add(Map.entry(rarityId, weight));
            }
        }
        return weightedChoice(weighted, random);
    }

    /**
     * The multiplier is 1 + luck × factor, clamped to [0, 1e6]. With weight 10, luck 2 and factor
     * 0.5 it is 2, giving 20. Luck -4 with the same factor gives -1, clamped to 0, so the rarity
     * drops out. Non-finite results become 0.
     */
    public static double effectiveRarityWeight(
        TalentPoolDefinition pool, RarityDefinition rarity, double luck
    ) {
        double boundedLuck = clampLuck(luck);
        double multiplier = Math.max(0D, Math.min(1_000_000D,
            1D + boundedLuck * pool.luckFactor(rarity.id())));
        double result = pool.rarityWeight(rarity) * multiplier;
        return Double.isFinite(result) ? result : 0D;
    }

    /**
     * NaN and infinite luck count as 0 rather than being clamped to a bound.
     */
    private static double clampLuck(double luck) {
        if (!Double.isFinite(luck)) {
            return 0D;
        }
        return Math.max(-1024D, Math.min(1024D, luck));
    }

    // "next draw is guaranteed" state: the configured pity feature is on and the streak
    // has reached its limit.
    private static boolean pityActive(ServerPlayer player, TalentPoolDefinition pool) {
        return pool.pityAfter() > 0 && pool.pityRarity().isPresent()
            && PlayerTalents.drawPity(player, pool.id()) >= pool.pityAfter() - 1;
    }

    /**
     * Does nothing unless pity is configured. The outcome is satisfied only if the chosen talent's
     * rarity order is at least the threshold's, and a missing rarity on either side counts as not
     * satisfied.
     */
    private static void recordPityOutcome(
        ServerPlayer player, RuntimeSnapshot snapshot, TalentPoolDefinition pool,
        TalentDefinition selected
    ) {
        if (pool.pityAfter() <= 0 || pool.pityRarity().isEmpty()) {
            return;
        }
        RarityDefinition threshold = snapshot.rarities().get(pool.pityRarity().orElseThrow());
        RarityDefinition rarity = snapshot.rarities().get(selected.rarity());
        boolean satisfied = threshold != null && rarity != null
            && rarity.order() >= threshold.order();
        PlayerTalents.recordDrawPity(player, pool.id(), satisfied, pool.pityAfter());
    }

    /**
     * Only talents with positive offer weight take part; returns null if none do.
     */
    private static TalentDefinition weightedTalent(List<TalentDefinition> talents, RandomGenerator random) {
        ArrayList<Map.Entry<TalentDefinition, Double>> weighted = new ArrayList<>();
        for (TalentDefinition talent : talents) {
            if (talent.offer().weight() > 0D) {
                weighted.add(Map.entry(talent, talent.offer().weight()));
            }
        }
        return weightedChoice(weighted, random);
    }

    /**
     * Draws a cursor uniformly in [0, total) and subtracts each weight in list order until it
     * drops below zero. For weights 2 and 3, a cursor of 3.1 becomes 1.1 after the first entry and
     * -1.9 after the second, so the second is chosen.
     */
    private static <T> T weightedChoice(List<Map.Entry<T, Double>> values, RandomGenerator random) {
        double total = values.stream().mapToDouble(Map.Entry::getValue).sum();
        // This guard also keeps nextDouble from being called with a zero, negative or non-finite
        // bound, which it would reject.
        if (total <= 0D || !Double.isFinite(total)) {
            return null;
        }
        double cursor = random.nextDouble(total);
        for (Map.Entry<T, Double> value : values) {
            cursor -= value.getValue();
            if (cursor < 0D) {
                return value.getKey();
            }
        }
        // Covers floating-point rounding that leaves the cursor just at or above zero after the
        // last entry; that entry is returned.
        return values.isEmpty() ? null : values.get(values.size() - 1).getKey();
    }
}

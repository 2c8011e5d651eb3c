/*
 * Exposes a player's talent data as static server-side calls, each fetching the PlayerTalentData
 * capability attached to a ServerPlayer and forwarding to the matching method on it. When the
 * capability is missing, calls fall back to a neutral result instead of failing: empty sets, maps
 * or lists, false, zero, or -1L for the tick, draw and activation lookups. No state is held here;
 * every read and write lands in the capability object, so callers need no call order beyond what
 * that object imposes. Queueing a draw constraint is the one path that also reads the active
 * snapshot, passing each pool's configured choice count along with the constraint.
 */
package com.belmeza.talenteditor.player;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.QueueDrawConstraintAction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerTalents {
    private PlayerTalents() {
        // Private constructor for utility class to prevent instantiation.
    }

    /**
     * Returns an immutable empty Set.of() when the player lacks the capability, so callers can
     * iterate the result without a presence check.
     */
    public static Set<ResourceLocation> owned(ServerPlayer player) {
        // Retrieve the player's owned talents from their capability.
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::owned).orElse(Set.of());
    }

    // Additional methods follow the same pattern, delegating to the PlayerTalentData capability.

    public static Set<ResourceLocation> activeSources(ServerPlayer player) {
        // Like the other set getters, a missing capability yields Set.of(), which cannot be told
        // apart from a player who has no entries.
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::activeSources).orElse(Set.of());
    }

    public static Set<ResourceLocation> categorySources(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::categorySources).orElse(Set.of());
    }

    public static Set<ResourceLocation> triggerSources(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::triggerSources).orElse(Set.of());
    }

    public static Set<ResourceLocation> talentHistory(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::talentHistory).orElse(Set.of());
    }

    /**
     * False both when the capability reports the talent as never acquired and when the capability
     * is missing, so callers cannot separate the two cases.
     */
    public static boolean hasEverAcquired(ServerPlayer player, ResourceLocation talent) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.hasEverAcquired(talent)).orElse(false);
    }

    /**
     * A false result covers both the capability's own refusal and a player without the capability,
     * in which case nothing is changed.
     */
    public static boolean grant(ServerPlayer player, ResourceLocation talent) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.grant(talent)).orElse(false);
    }

    public static boolean revoke(ServerPlayer player, ResourceLocation talent) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.revoke(talent)).orElse(false);
    }

    /**
     * All three retain flags are forwarded unchanged; with no capability, false is returned and
     * nothing expires.
     */
    public static boolean expire(ServerPlayer player, ResourceLocation talent, boolean retainEffects, boolean retainCategory, boolean retainTriggers) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.expire(talent, retainEffects, retainCategory, retainTriggers)).orElse(false);
    }

    /**
     * Shorter form that always passes false for retainTriggers, e.g. expire(p, t, true, false)
     * behaves as expire(p, t, true, false, false).
     */
    public static boolean expire(ServerPlayer player, ResourceLocation talent, boolean retainEffects, boolean retainCategory) {
        return expire(player, talent, retainEffects, retainCategory, false);
    }

    /**
     * A missing capability reads as 0.0, the same value an id stored at zero would give.
     */
    public static double numericState(ServerPlayer player, ResourceLocation id) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.numericState(id)).orElse(0.0D);
    }

    public static java.util.Map<ResourceLocation, Double> numericStates(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::numericStates).orElse(java.util.Map.of());
    }

    /**
     * Returns whatever the capability reports after setting, or 0.0 when there is no capability
     * and nothing is stored.
     */
    public static double setNumericState(ServerPlayer player, ResourceLocation id, double value) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.setNumericState(id, value)).orElse(0.0D);
    }

    /**
     * Here -1L marks a missing capability; acquiredDraw and triggerLastActivation use the same
     * fallback, whereas counters and draw counts fall back to 0.
     */
    public static long acquiredTick(ServerPlayer player, ResourceLocation talent) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.acquiredTick(talent)).orElse(-1L);
    }

    public static long acquiredDraw(ServerPlayer player, ResourceLocation talent) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.acquiredDraw(talent)).orElse(-1L);
    }

    public static long drawSelections(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::drawSelections).orElse(0L);
    }

    /**
     * Returns the capability's result after recording one selection; with no capability nothing is
     * recorded and 0 comes back.
     */
    public static long recordDrawSelection(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::recordDrawSelection).orElse(0L);
    }

    public static java.util.Map<ResourceLocation, Long> counters(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::counters).orElse(java.util.Map.of());
    }

    public static long counter(ServerPlayer player, ResourceLocation id) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.counter(id)).orElse(0L);
    }

    /**
     * setCounter and addCounter return the capability's result; with no capability the write is
     * dropped and 0 is returned.
     */
    public static long setCounter(ServerPlayer player, ResourceLocation id, long value) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.setCounter(id, value)).orElse(0L);
    }

    public static long addCounter(ServerPlayer player, ResourceLocation id, long amount) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.addCounter(id, amount)).orElse(0L);
    }

    /**
     * Returns 0 and advances nothing when the capability is missing.
     */
    public static long advanceCounterLifecycleTick(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::advanceCounterLifecycleTick).orElse(0L);
    }

    public static long counterLifecycleTicks(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::counterLifecycleTicks).orElse(0L);
    }

    /**
     * Trigger lookups are keyed by plain String ids rather than ResourceLocation.
     */
    public static long triggerLastActivation(ServerPlayer player, String id) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.triggerLastActivation(id)).orElse(-1L);
    }

    public static boolean setTriggerLastActivation(ServerPlayer player, String id, long tick) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.setTriggerLastActivation(id, tick)).orElse(false);
    }

    public static int triggerActivationCount(ServerPlayer player, String id) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.triggerActivationCount(id)).orElse(0);
    }

    /**
     * False when the capability is missing, so any caller gating on this treats such a player's
     * trigger as unable to record.
     */
    public static boolean canRecordTriggerActivation(ServerPlayer player, String id) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.canRecordTriggerActivation(id)).orElse(false);
    }

    public static boolean incrementTriggerActivation(ServerPlayer player, String id) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.incrementTriggerActivation(id)).orElse(false);
    }

    public static boolean claimTriggerDistanceInterval(
            ServerPlayer player,
            String id,
            double distance,
            double interval
    ) {
        // Distance and interval pass through untouched; the claim decision is made entirely inside
        // the capability, and false is returned without one.
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS)
                .map(data -> data.claimTriggerDistanceInterval(id, distance, interval))
                .orElse(false);
    }

    public static int drawTokens(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::drawTokens).orElse(0);
    }

    public static int addDrawTokens(ServerPlayer player, int amount) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.addDrawTokens(amount)).orElse(0);
    }

    /**
     * Sets the count, then reads it back with drawTokens, so the caller receives the value the
     * capability actually holds rather than the requested amount; 0 without the capability.
     */
    public static int setDrawTokens(ServerPlayer player, int amount) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> {
            data.setDrawTokens(amount);
            return data.drawTokens();
        }).orElse(0);
    }

    public static boolean consumeDrawToken(ServerPlayer player) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(PlayerTalentData::consumeDrawToken).orElse(false);
    }

    /**
     * The token spend and the acquisition are done by one capability call rather than by separate
     * consumeDrawToken and grant calls.
     */
    public static boolean acquireWithDrawToken(ServerPlayer player, ResourceLocation talent) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.acquireWithDrawToken(talent)).orElse(false);
    }

    public static int drawPity(ServerPlayer player, ResourceLocation pool) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.drawPity(pool)).orElse(0);
    }

    /**
     * The satisfied flag and maximum are passed through to the capability's pity tracking for that
     * pool; returns 0 without the capability.
     */
    public static int recordDrawPity(ServerPlayer player, ResourceLocation pool, boolean satisfied, int maximum) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS).map(data -> data.recordDrawPity(pool, satisfied, maximum)).orElse(0);
    }

    public static boolean exchangeDrawTokenForCounter(ServerPlayer player, ResourceLocation counter, long amount) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS)
                .map(data -> data.exchangeDrawTokenForCounter(counter, amount))
                .orElse(false);
    }

    public static boolean queueDrawConstraint(
            ServerPlayer player,
            QueueDrawConstraintAction constraint
    ) {
        // Built before the capability lookup from the active snapshot's pools, mapping each pool
        // id to that pool's choices value; LinkedHashMap keeps the snapshot's iteration order. The
        // map is built even when the player has no capability, and is then simply discarded.
        java.util.LinkedHashMap<ResourceLocation, Integer> poolChoices =
                new java.util.LinkedHashMap<>();
        TalentEditorMod.SNAPSHOTS.active().pools().forEach((id, pool) ->
                poolChoices.put(id, pool.choices()));
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS)
                .map(data -> data.queueDrawConstraint(constraint, poolChoices))
                .orElse(false);
    }

    /**
     * The choices value is forwarded as given and is not checked against the snapshot here.
     */
    public static List<QueueDrawConstraintAction> drawConstraintsForPool(
            ServerPlayer player,
            ResourceLocation pool,
            int choices
    ) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS)
                .map(data -> data.drawConstraintsForPool(pool, choices))
                .orElse(List.of());
    }

    public static void consumeDrawConstraints(
            ServerPlayer player,
            ResourceLocation pool,
            int count
    ) {
        // Makes exactly count separate consume calls, each with its own capability lookup, and
        // ignores their results; a count of zero or below does nothing, while a count of 3 makes
        // three consume calls for the pool.
        for (int index = 0; index < count; index++) {
            consumeNextDrawConstraint(player, pool);
        }
    }

    public static Optional<QueueDrawConstraintAction> nextDrawConstraint(
            ServerPlayer player,
            ResourceLocation pool
    ) {
        // resolve then flatMap keeps the result a single Optional, since the capability method
        // already returns one; empty when the capability is missing or returns empty.
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS)
                .resolve()
                .flatMap(data -> data.nextDrawConstraint(pool));
    }

    public static boolean consumeNextDrawConstraint(ServerPlayer player, ResourceLocation pool) {
        return player.getCapability(TalentCapabilities.PLAYER_TALENTS)
                .map(data -> data.consumeNextDrawConstraint(pool))
                .orElse(false);
    }
}

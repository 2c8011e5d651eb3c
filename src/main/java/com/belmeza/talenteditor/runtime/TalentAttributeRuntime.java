/*
 * Keeps talent-driven attribute modifiers and granted flight on server players in step with the
 * talents they currently hold. refresh strips every modifier it tracked for the player and re-adds
 * unconditional modifiers from the active snapshot's attribute bindings. It then calls
 * refreshDynamic, which gathers conditional, value-driven and flight actions and reconciles them
 * against what was applied last time. Three static collections keyed by player UUID record what
 * was applied, so later calls can remove exactly those modifiers. Modifier ids are derived from
 * talent, attribute and key, so the same modifier gets the same id on each call.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.AttributeModifierAction;
import com.belmeza.talenteditor.domain.AttributeOperation;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.CreativeFlightAction;
import com.belmeza.talenteditor.domain.DynamicAttributeModifierAction;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.player.PlayerTalents;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public final class TalentAttributeRuntime {
    // Persistent-data key marking flight that was granted by a talent rather than by the game mode.
    private static final String FLIGHT_MARKER = "talent_editor:creative_flight_granted";
    /**
     * Modifiers added by refresh from snapshot bindings, per player UUID. An entry exists only
     * when at least one modifier was applied, and it is dropped wholesale at the start of each
     * refresh.
     */
    private static final Map<UUID, List<AppliedModifier>> STATIC_APPLIED = new HashMap<>();
    /**
     * Modifiers placed by reconcileDynamicModifiers, per player UUID. The next reconcile compares
     * against this list, so modifiers no longer wanted are taken off and unchanged ones stay in
     * place.
     */
    private static final Map<UUID, List<AppliedModifier>> DYNAMIC_APPLIED = new HashMap<>();
    /**
     * Players whose flight flag this class set, or adopted from the persistent marker, since the
     * set was last emptied. revokeCreativeFlight acts only when the player is in this set or
     * carries the marker.
     */
    private static final Set<UUID> FLIGHT_GRANTED = new HashSet<>();

    private TalentAttributeRuntime() {
    }

    public static void refreshAll(MinecraftServer server) {
        server.m_6846_().m_11314_().forEach(TalentAttributeRuntime::refresh);
    }

    /**
     * Rebuilds a player's modifiers from scratch. Both tracked sets are removed first, so a talent
     * lost since the last call leaves nothing behind, and only then are bindings for currently
     * owned talents applied. Bindings carrying an enabledWhen or disabledWhen condition are
     * skipped here because refreshDynamic evaluates them each time it runs.
     */
    public static void refresh(ServerPlayer player) {
        removeModifiers(player, STATIC_APPLIED);
        removeModifiers(player, DYNAMIC_APPLIED);
        Set<ResourceLocation> owned = PlayerTalents.activeSources(player);
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        List<AppliedModifier> applied = new ArrayList<>();
        // With no active talent sources the loop is skipped, leaving STATIC_APPLIED without an
        // entry for the player.
        if (!owned.isEmpty()) {
            snapshot.attributeBindings().forEach((attributeId, bindings) -> {
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attributeId);
                AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
                // An attribute id missing from the registry, or one the player has no instance of,
                // skips that attribute's whole binding list.
                if (instance == null) {
                    return;
                }
                for (ActiveAttributeBinding binding : bindings) {
                    if (!owned.contains(binding.talentId())
                            || binding.enabledWhen() != null
                            || binding.disabledWhen() != null) {
                        continue;
                    }
                    AttributeModifierAction action = binding.action();
                    UUID modifierId = modifierId(
                            binding.talentId(), attributeId, action.modifierKey());
                    // Removing by id before adding keeps the add from colliding with a modifier of
                    // the same id that is already on the instance.
                    instance.m_22120_(modifierId);
                    instance.m_22118_(new AttributeModifier(
                            modifierId,
                            modifierName(binding.talentId(), action.modifierKey()),
                            action.amount(),
                            operation(action.operation())));
                    applied.add(new AppliedModifier(attributeId, modifierId));
                }
            });
        }
        // An empty result stores nothing, so a later removeModifiers finds no entry and returns at
        // once.
        if (!applied.isEmpty()) {
            STATIC_APPLIED.put(player.m_20148_(), List.copyOf(applied));
        }
        // DYNAMIC_APPLIED has no entry for the player at this point, so the reconcile step starts
        // from an empty previous list.
        refreshDynamic(player);
    }

    /**
     * Collects the modifiers and flight that the player's enabled, available talents want right
     * now and hands them to the two reconcile steps. It can also run without refresh, in which
     * case it changes only what differs from the last dynamic pass. Unconditional fixed modifiers
     * are ignored here because refresh applies them from the bindings.
     */
    public static void refreshDynamic(ServerPlayer player) {
        Set<ResourceLocation> owned = PlayerTalents.activeSources(player);
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        List<DesiredModifier> desired = new ArrayList<>();
        boolean creativeFlight = false;
        // The condition context is built lazily, at most once per call, and shared by every
        // conditional action; a call with no conditional actions never builds it.
        ConditionEvaluator.Context context = null;
        for (ResourceLocation talentId : owned) {
            TalentDefinition talent = snapshot.talents().get(talentId);
            if (talent == null || !talent.enabled() || !talent.available()) {
                continue;
            }
            for (CompiledAction configured : talent.activeEffects()) {
                // Type checks use the unwrapped action, while hasConditions and active receive the
                // configured action.
                CompiledAction action = ConditionalAction.unwrap(configured);
                boolean conditional = ActionConditionRuntime.hasConditions(configured);
                if (!(action instanceof DynamicAttributeModifierAction)
                        && !(action instanceof CreativeFlightAction)
                        && !(conditional && action instanceof AttributeModifierAction)) {
                    continue;
                }
                if (conditional) {
                    if (context == null) {
                        context = ConditionEvaluator.context(player);
                    }
                    // An action whose conditions fail adds nothing to desired, so any modifier it
                    // produced on an earlier pass is removed by the reconcile step.
                    if (!ActionConditionRuntime.active(configured, context,
                            NumericExpressionRuntime.resolver(
                                    player, null, 0.0D, 0D, talentId))) {
                        continue;
                    }
                }
                if (action instanceof DynamicAttributeModifierAction dynamic) {
                    // The source value feeds dynamic.amount. COUNTER reads the named counter and
                    // throws if the action names none. The percent sources are clamped to 0..1: a
                    // current value of 15 over a maximum of 20 gives 0.75, and a value of 10 gives
                    // 10 / 20.0 = 0.5.
                    double source = switch (dynamic.source()) {
                        case COUNTER -> PlayerTalents.counter(
                                player, dynamic.counter().orElseThrow());
                        // A non-positive maximum yields 0 instead of dividing by it.
                        case HEALTH_PERCENT -> player.m_21233_() <= 0.0F
                                ? 0.0D
                                : clamp01(player.m_21223_() / player.m_21233_());
                        case HUNGER_PERCENT -> clamp01(player.m_36324_().m_38702_() / 20.0D);
                    };
                    desired.add(new DesiredModifier(
                            talentId,
                            dynamic.attribute(),
                            dynamic.modifierKey(),
                            dynamic.amount(source),
                            dynamic.operation()));
                    // Skips the later branches, so a dynamic action adds exactly one desired
                    // entry.
                    continue;
                }
                if (action instanceof AttributeModifierAction fixed) {
                    desired.add(new DesiredModifier(
                            talentId,
                            fixed.attribute(),
                            fixed.modifierKey(),
                            fixed.amount(),
                            fixed.operation()));
                } else if (action instanceof CreativeFlightAction) {
                    // One active flight action is enough; several have the same effect as one.
                    creativeFlight = true;
                }
            }
        }
        reconcileDynamicModifiers(player, desired);
        reconcileCreativeFlight(player, creativeFlight);
    }

    /**
     * Undoes everything this class applied to the player and clears the player's entries from all
     * three tracking collections.
     */
    public static void removeTracked(ServerPlayer player) {
        removeModifiers(player, STATIC_APPLIED);
        removeModifiers(player, DYNAMIC_APPLIED);
        revokeCreativeFlight(player);
    }

    private static void removeModifiers(
            ServerPlayer player, Map<UUID, List<AppliedModifier>> tracked) {
        // The map entry is taken out up front, so a second call for the same player finds nothing
        // and returns at once.
        List<AppliedModifier> previous = tracked.remove(player.m_20148_());
        if (previous == null) {
            return;
        }
        for (AppliedModifier applied : previous) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(applied.attribute());
            AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
            if (instance != null) {
                instance.m_22120_(applied.modifierId());
            }
        }
    }

    /**
     * Diffs the wanted list against the last pass. Modifiers no longer wanted are removed, changed
     * ones are replaced and unchanged ones are left alone, and the resulting set becomes the new
     * DYNAMIC_APPLIED entry.
     */
    private static void reconcileDynamicModifiers(ServerPlayer player,
            List<DesiredModifier> desired) {
        Map<ModifierIdentity, DesiredModifier> wanted = new HashMap<>();
        for (DesiredModifier modifier : desired) {
            UUID id = modifierId(
                    modifier.talent(), modifier.attribute(), modifier.modifierKey());
            // Entries that resolve to the same attribute and id collapse into one, and the later
            // entry in desired wins, for example two conditional actions of one talent that use
            // the same attribute and key.
            wanted.put(new ModifierIdentity(modifier.attribute(), id), modifier);
        }

        List<AppliedModifier> previous = DYNAMIC_APPLIED.getOrDefault(
                player.m_20148_(), List.of());
        for (AppliedModifier applied : previous) {
            ModifierIdentity identity = new ModifierIdentity(applied.attribute(), applied.modifierId());
            // Wanted modifiers are left on the instance here; the loop below decides whether they
            // need replacing.
            if (wanted.containsKey(identity)) {
                continue;
            }
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(applied.attribute());
            AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
            if (instance != null) {
                instance.m_22120_(applied.modifierId());
            }
        }

        List<AppliedModifier> applied = new ArrayList<>();
        wanted.forEach((key, desiredModifier) -> {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(key.attribute());
            AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
            if (instance == null) {
                return;
            }
            // Compares against what is actually on the instance rather than against the tracked
            // list, so a modifier that has gone missing from the instance is added back.
            AttributeModifier existing = instance.m_22111_(key.modifierId());
            AttributeModifier.Operation operation = operation(desiredModifier.operation());
            // Only replace the modifier when its amount or operation actually changed.
            if (existing == null
                    || Double.compare(existing.m_22218_(), desiredModifier.amount()) != 0
                    || existing.m_22217_() != operation) {
                instance.m_22120_(key.modifierId());
                instance.m_22118_(new AttributeModifier(
                        key.modifierId(),
                        modifierName(desiredModifier.talent(), desiredModifier.modifierKey()),
                        desiredModifier.amount(),
                        operation));
            }
            // Recorded whether or not it was replaced, so the next pass knows it is still applied.
            // A wanted modifier whose attribute cannot be resolved is not recorded.
            applied.add(new AppliedModifier(key.attribute(), key.modifierId()));
        });
        // No applied modifiers removes the entry rather than storing an empty list.
        if (applied.isEmpty()) {
            DYNAMIC_APPLIED.remove(player.m_20148_());
        } else {
            DYNAMIC_APPLIED.put(player.m_20148_(), List.copyOf(applied));
        }
    }

    /**
     * Grants flight when it is wanted and the player cannot fly yet, writing the persistent marker
     * so the grant is still recognised after FLIGHT_GRANTED loses the player. Flight the player
     * already had without the marker is never tracked, so it is not revoked later.
     */
    private static void reconcileCreativeFlight(ServerPlayer player, boolean shouldFly) {
        UUID id = player.m_20148_();
        if (shouldFly) {
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.getPersistentData().m_128379_(FLIGHT_MARKER, true);
                FLIGHT_GRANTED.add(id);
                player.m_6885_();
            } else if (player.getPersistentData().m_128471_(FLIGHT_MARKER)) {
                // A player who can already fly and carries the marker, as after the in-memory set
                // was emptied, is tracked again without touching the flags.
                FLIGHT_GRANTED.add(id);
            }
        } else {
            revokeCreativeFlight(player);
        }
    }

    private static void revokeCreativeFlight(ServerPlayer player) {
        // The set removal and the marker check both run before the early return, so a grant is
        // found whether it is recorded in memory or only in persistent data.
        boolean tracked = FLIGHT_GRANTED.remove(player.m_20148_());
        boolean persisted = player.getPersistentData().m_128471_(FLIGHT_MARKER);
        if (!tracked && !persisted) {
            return;
        }
        // The marker is cleared in every case, so a later revoke returns early unless flight is
        // granted again.
        player.getPersistentData().m_128473_(FLIGHT_MARKER);
        // The flags are cleared only when neither game-mode check holds, so flight that creative
        // or spectator mode provides is left on.
        if (!player.m_7500_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
    }

    // Deterministic id, so the same modifier can be found and removed again later.
    public static UUID modifierId(
            ResourceLocation talent, ResourceLocation attribute, String modifierKey) {
        // UUID.nameUUIDFromBytes builds a version 3, MD5-based UUID from the seed, so the same
        // talent, attribute and key give the same id across calls and restarts. refresh, reconcile
        // and removal all derive ids through this method, so they agree.
        String seed = "talent_editor|" + talent + "|" + attribute + "|" + modifierKey;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Maps the domain enum onto the game's operation one to one; the switch covers all three
     * constants with no default.
     */
    private static AttributeModifier.Operation operation(AttributeOperation operation) {
        return switch (operation) {
            case ADDITION -> AttributeModifier.Operation.ADDITION;
            case MULTIPLY_BASE -> AttributeModifier.Operation.MULTIPLY_BASE;
            case MULTIPLY_TOTAL -> AttributeModifier.Operation.MULTIPLY_TOTAL;
        };
    }

    /**
     * Builds a readable name such as talent_editor:<talent>/<key>. Lookups and removals go by id,
     * not by this name.
     */
    private static String modifierName(ResourceLocation talent, String modifierKey) {
        return "talent_editor:" + talent + "/" + modifierKey;
    }

    /**
     * Clamps into [0, 1]: 1.3 becomes 1.0 and -0.2 becomes 0.0.
     */
    static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Records what was put on one attribute, keeping just enough to remove it later by id.
     */
    private record AppliedModifier(ResourceLocation attribute, UUID modifierId) {
    }

    /**
     * Has the same components as AppliedModifier but serves as the map key in reconcile; record
     * equality compares attribute and id.
     */
    private record ModifierIdentity(ResourceLocation attribute, UUID modifierId) {
    }

    /**
     * One modifier that refreshDynamic wants on the player. The talent and key are kept to derive
     * its id and name.
     */
    private record DesiredModifier(
            ResourceLocation talent,
            ResourceLocation attribute,
            String modifierKey,
            double amount,
            AttributeOperation operation) {
    }
}

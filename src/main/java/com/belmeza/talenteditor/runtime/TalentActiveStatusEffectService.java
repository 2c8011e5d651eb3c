/*
 * Keeps talent-granted status effects on a player by reapplying them for a short, clamped duration
 * each time refresh runs. For each effect id, only the highest-amplifier binding is applied,
 * chosen among talents the player owns whose enabledWhen and disabledWhen conditions currently
 * allow it.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.AddEffectAction;
import com.belmeza.talenteditor.player.PlayerTalents;

import java.util.Comparator;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;

/** Applies/refreshes talent-owned status effects with expiry-based duration leases. */
public final class TalentActiveStatusEffectService {
    /** Shortest lease granted, two seconds. */
    private static final int MINIMUM_LEASE_TICKS = 40;
    /** Longest lease granted, ten seconds. */
    private static final int MAXIMUM_LEASE_TICKS = 200;
    /** An equal-strength effect is only reapplied once its remaining duration is at most this. */
    private static final int REFRESH_AT_TICKS = 30;

    private TalentActiveStatusEffectService() {
    }

    /**
     * A player with no active sources is skipped before the snapshot is read. Bindings are then
     * grouped per effect id, so two talents granting the same effect result in at most one apply
     * call.
     */
    public static void refresh(ServerPlayer player) {
        Set<ResourceLocation> owned = PlayerTalents.activeSources(player);
        if (owned.isEmpty()) {
            return;
        }
        TalentEditorMod.SNAPSHOTS.active().activeStatusEffectBindings()
                .forEach((effectId, bindings) -> bindings.stream()
                        .filter(binding -> owned.contains(binding.talentId()))
                        .filter(binding -> ActionConditionRuntime.active(
                                binding.enabledWhen(), binding.disabledWhen(),
                                player, binding.talentId()))
                        .max(Comparator.comparingInt(binding -> binding.action().amplifier()))
                        .ifPresent(binding -> apply(player, effectId, binding.action())));
    }

    /**
     * The requested duration is clamped into the lease range. For example, 10 ticks becomes 40,
     * 1000 becomes 200, and 100 stays 100.
     */
    static int leaseTicks(AddEffectAction action) {
        return Math.max(MINIMUM_LEASE_TICKS, Math.min(MAXIMUM_LEASE_TICKS, action.durationTicks()));
    }

    private static void apply(
            ServerPlayer player, ResourceLocation effectId, AddEffectAction action) {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
        // An effect id that is not in the registry is skipped without error.
        if (effect == null) {
            return;
        }
        var current = player.m_21124_(effect);
        // No new instance is sent when current's m_19564_() exceeds the action's amplifier, or
        // equals it while m_19557_() is still above REFRESH_AT_TICKS. In every other case,
        // including a null current, m_7292_ receives a fresh instance.
        if (current != null && (current.m_19564_() > action.amplifier()
                || current.m_19564_() == action.amplifier()
                        && current.m_19557_() > REFRESH_AT_TICKS)) {
            return;
        }
        player.m_7292_(new MobEffectInstance(effect, leaseTicks(action),
                action.amplifier(), action.ambient(), action.showParticles(), action.showIcon()));
    }
}

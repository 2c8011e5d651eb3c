/*
 * Answers whether a player is protected from an effect. It returns true when any immunity binding
 * registered for that effect belongs to one of the player's active talent sources and that
 * binding's enabledWhen/disabledWhen conditions pass.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.player.PlayerTalents;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class TalentEffectImmunityService {
    private TalentEffectImmunityService() {
    }

    public static boolean isImmune(ServerPlayer player, ResourceLocation effect) {
        List<ActiveEffectImmunityBinding> bindings = TalentEditorMod.SNAPSHOTS.active()
                .effectImmunityBindings().get(effect);
        // Effects with no bindings return false before the player's sources are read.
        if (bindings == null || bindings.isEmpty()) {
            return false;
        }
        Set<ResourceLocation> owned = PlayerTalents.activeSources(player);
        return bindings.stream().anyMatch(binding -> owned.contains(binding.talentId())
                && ActionConditionRuntime.active(
                        binding.enabledWhen(), binding.disabledWhen(), player, binding.talentId()));
    }
}

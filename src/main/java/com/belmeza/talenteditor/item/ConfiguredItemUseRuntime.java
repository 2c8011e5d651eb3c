/*
 * Runs a configured item's use actions for a server player, with a per-definition cooldown kept in
 * the player's persistent data; items are consumed only after some action took effect.
 */
package com.belmeza.talenteditor.item;

import com.belmeza.talenteditor.domain.ActionTarget;
import com.belmeza.talenteditor.domain.AddEffectAction;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.ConfiguredItemUseDefinition;
import com.belmeza.talenteditor.domain.PlaySoundAction;
import com.belmeza.talenteditor.domain.RemoveEffectAction;
import com.belmeza.talenteditor.domain.ShowMessageAction;
import com.belmeza.talenteditor.runtime.ActionConditionRuntime;
import com.belmeza.talenteditor.runtime.TalentPresentationService;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

final class ConfiguredItemUseRuntime {
    private static final String COOLDOWNS_TAG = "TalentEditorItemCooldowns";

    private ConfiguredItemUseRuntime() {
    }

    /**
     * Returns false with no side effects in three cases: the definition, its availability or its
     * use is disabled; the stack holds fewer than consumeCount and the player's f_35937_ ability
     * flag is not set; or the cooldown is still running.
     */
    static boolean use(ServerPlayer player, ItemStack stack, ConfiguredItemDefinition definition) {
        ConfiguredItemUseDefinition use = definition.use();
        if (!definition.enabled() || !definition.available() || !use.enabled()) {
            return false;
        }
        if (!player.m_150110_().f_35937_ && stack.m_41613_() < use.consumeCount()) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        CompoundTag root = player.getPersistentData();
        CompoundTag cooldowns = root.m_128469_(COOLDOWNS_TAG);
        // Cooldowns are stored as absolute game-time deadlines. With now at 1000 and 40 cooldown
        // ticks the stored value is 1040, so a use at 1039 fails and one at 1040 succeeds; a
        // missing entry reads as 0.
        if (cooldowns.m_128454_(definition.id().toString()) > now) {
            return false;
        }
        // Counts effects actually added or removed, plus what the presentation service reports, so
        // a use where every action did nothing counts as failed.
        int applied = 0;
        // Only actions whose conditions pass are run, after unwrapping. Effect actions run only
        // when they target SELF, and action types not matched below are ignored.
        for (CompiledAction action : use.actions()) {
            if (!ActionConditionRuntime.active(action, player, definition.id())) {
                continue;
            }
            action = ConditionalAction.unwrap(action);
            if (action instanceof AddEffectAction add
                    && add.target() == ActionTarget.SELF) {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(add.effect());
                if (effect != null && player.m_7292_(new MobEffectInstance(effect,
                        add.durationTicks(),
                        add.amplifier(),
                        add.ambient(),
                        add.showParticles(),
                        add.showIcon()))) {
                    applied++;
                }
            } else if (action instanceof RemoveEffectAction remove
                    && remove.target() == ActionTarget.SELF) {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(remove.effect());
                if (effect != null && player.m_21195_(effect)) {
                    applied++;
                }
            } else if (action instanceof PlaySoundAction
                    || action instanceof ShowMessageAction) {
                applied += TalentPresentationService.execute(player, List.of(action));
            }
        }
        // If nothing was applied, no cooldown is set and nothing is consumed.
        if (applied == 0) {
            return false;
        }
        if (use.cooldownTicks() > 0) {
            cooldowns.m_128356_(definition.id().toString(), now + use.cooldownTicks());
            // Writing the compound back stores a cooldown compound that was newly created on first
            // use.
            root.m_128365_(COOLDOWNS_TAG, cooldowns);
        }
        if (!player.m_150110_().f_35937_ && use.consumeCount() > 0) {
            stack.m_41774_(use.consumeCount());
        }
        return true;
    }
}

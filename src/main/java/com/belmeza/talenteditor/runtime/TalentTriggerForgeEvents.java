/*
 * Forge event handlers that turn game events into talent trigger firings on
 * TalentEditorMod.TRIGGERS. The two damage handlers pass the amount through a chain. The attacker
 * trigger fires first, then the victim triggers, each starting from the amount the previous step
 * returned; a cancel at any step cancels the game event and stops the chain. The other handlers
 * fire single triggers for kills, deaths, nearby deaths, level gains, item use, interactions and
 * ticks. The per-player tick also updates motion tracking and, on every twentieth value of
 * f_19797_, runs status refresh and lifecycle processing. Effect applicability is denied for
 * effects the immunity service reports.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "talent_editor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TalentTriggerForgeEvents {
    private TalentTriggerForgeEvents() {
    }

    /**
     * LOWEST priority runs after higher-priority listeners, so triggers see the amount those
     * listeners produced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void livingHurt(LivingHurtEvent event) {
        // Zero or negative damage fires nothing and leaves the event unchanged.
        if (event.getAmount() <= 0.0F) return;
        float amount = event.getAmount();
        // Example: 10 damage, the attacker step returns 15 and the victim step returns 12, so the
        // event ends at 12; when both sides are players, both steps fire.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            TalentTriggerService.DamageResult result = TalentEditorMod.TRIGGERS.fireDamage(
                TalentEventTypes.DAMAGE_DEALT_PRE, attacker, event.getEntity(), event.getSource(), amount);
            if (result.canceled()) {
                event.setCanceled(true);
                return;
            }
            amount = result.amount();
        }
        if (event.getEntity() instanceof ServerPlayer victim) {
            TalentTriggerService.DamageResult result = TalentEditorMod.TRIGGERS.fireDamage(
                TalentEventTypes.DAMAGE_TAKEN_PRE, victim, event.getSource().m_7639_(), event.getSource(), amount);
            if (result.canceled()) {
                event.setCanceled(true);
                return;
            }
            amount = result.amount();
        }
        // Only reached when nothing canceled, so a canceled chain leaves the event amount as it
        // was.
        event.setAmount(amount);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void livingDamage(LivingDamageEvent event) {
        if (event.getAmount() <= 0.0F) return;
        float amount = event.getAmount();
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            TalentTriggerService.DamageResult result = TalentEditorMod.TRIGGERS.fireDamage(
                TalentEventTypes.DAMAGE_DEALT, attacker, event.getEntity(), event.getSource(), amount);
            if (result.canceled()) {
                event.setCanceled(true);
                return;
            }
            amount = result.amount();
        }
        if (event.getEntity() instanceof ServerPlayer victim) {
            // FATAL_DAMAGE fires when the amount after the attacker step is at least the victim's
            // m_21223_(); its result feeds DAMAGE_TAKEN. Example: m_21223_() 6 and amount 8 fires
            // it, and if it returns 4, DAMAGE_TAKEN starts from 4.
            if (amount >= victim.m_21223_()) {
                TalentTriggerService.DamageResult fatal = TalentEditorMod.TRIGGERS.fireDamage(
                    TalentEventTypes.FATAL_DAMAGE, victim, event.getSource().m_7639_(), event.getSource(), amount);
                if (fatal.canceled()) {
                    event.setCanceled(true);
                    return;
                }
                amount = fatal.amount();
            }
            TalentTriggerService.DamageResult result = TalentEditorMod.TRIGGERS.fireDamage(
                TalentEventTypes.DAMAGE_TAKEN, victim, event.getSource().m_7639_(), event.getSource(), amount);
            if (result.canceled()) {
                event.setCanceled(true);
                return;
            }
            amount = result.amount();
        }
        event.setAmount(amount);
    }

    @SubscribeEvent
    public static void entityInteract(PlayerInteractEvent.EntityInteract event) {
        // Off-hand events are ignored, so each interaction fires at most once.
        if (event.getEntity() instanceof ServerPlayer player && event.getHand() == InteractionHand.MAIN_HAND) {
            TalentEditorMod.TRIGGERS.fire(TalentEventTypes.INTERACT_ENTITY, player,
                event.getTarget(), null, player.m_21120_(event.getHand()), null);
        }
    }

    @SubscribeEvent
    public static void livingDeath(LivingDeathEvent event) {
        // A player killing a player fires KILL for the killer and DEATH for the victim.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            TalentEditorMod.TRIGGERS.fire(TalentEventTypes.KILL, attacker, event.getEntity(), event.getSource(), attacker.m_21205_(), null);
        }
        if (event.getEntity() instanceof ServerPlayer victim) {
            TalentEditorMod.TRIGGERS.fire(TalentEventTypes.DEATH, victim, event.getSource().m_7639_(), event.getSource());
        }
        // Runs only when m_5776_() is false on a ServerLevel. Every ServerPlayer inside the box
        // from m_20191_().m_82400_(64.0) that passes m_6084_() gets NEARBY_ENTITY_DEATH, except
        // the dying entity itself. A nearby killer gets it in addition to KILL.
        if (!event.getEntity().m_9236_().m_5776_() && event.getEntity().m_9236_() instanceof ServerLevel level) {
            level.m_6443_(ServerPlayer.class, event.getEntity().m_20191_().m_82400_(64.0),
                    player -> player.m_6084_() && player != event.getEntity())
                .forEach(player -> TalentEditorMod.TRIGGERS.fire(TalentEventTypes.NEARBY_ENTITY_DEATH,
                        player, event.getEntity(), event.getSource()));
        }
    }

    @SubscribeEvent
    public static void levelChanged(PlayerXpEvent.LevelChange event) {
        // Only positive level changes fire, with the count as the amount; gaining 3 levels fires
        // LEVEL_UP once with 3.
        if (event.getLevels() > 0 && event.getEntity() instanceof ServerPlayer player) {
            TalentEditorMod.TRIGGERS.fireAmount(TalentEventTypes.LEVEL_UP, player, null, null, event.getLevels());
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Checking for the END phase limits timed-modifier processing to one run per server tick.
        if (event.phase == TickEvent.Phase.END) TimedAttributeModifierService.tick(event.getServer());
    }

    @SubscribeEvent
    public static void itemUseFinished(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TalentEditorMod.TRIGGERS.fire(TalentEventTypes.ITEM_USE_FINISH, player, null, null, event.getItem(), null);
        }
    }

    @SubscribeEvent
    public static void blockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getHand() == InteractionHand.MAIN_HAND) {
            // The block state at the clicked position is passed along with the main-hand item.
            TalentEditorMod.TRIGGERS.fire(TalentEventTypes.INTERACT_BLOCK, player, null, null,
                player.m_21120_(event.getHand()), player.m_284548_().m_8055_(event.getPos()));
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players proceeds; other player ticks are skipped.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Motion tracking is updated before PLAYER_TICK fires.
        PlayerMotionTracker.tick(player);
        TalentEditorMod.TRIGGERS.fire(TalentEventTypes.PLAYER_TICK, player, null, null);
        // Once per second (every 20 ticks)
        if (player.f_19797_ % 20 == 0) {
            // Status refresh and lifecycle processing run before PLAYER_SECOND fires.
            TalentActiveStatusEffectService.refresh(player);
            TalentLifecycleService.process(player);
            TalentEditorMod.TRIGGERS.fire(TalentEventTypes.PLAYER_SECOND, player, null, null);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void mobEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // An effect with no registry key yields null and is never denied.
        ResourceLocation effect = ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_());
        if (effect != null && TalentEffectImmunityService.isImmune(player, effect)) {
            // Being at LOWEST priority lets this DENY override results that earlier listeners set.
            event.setResult(Event.Result.DENY);
        }
    }
}

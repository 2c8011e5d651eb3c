/*
 * Subscribes to Forge game events and forwards each relevant one to
 * TalentEditorMod.COUNTERS.record. Each handler chooses which ServerPlayer gets credit and which
 * entity, item, damage source and amount describe the event. Only ServerPlayer instances are
 * counted. The end-phase player tick drives CounterEventService.playerTick.
 */
package com.belmeza.talenteditor.counter;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.CounterEventType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handlers are static and registered on the FORGE bus by modid; the private constructor prevents
 * instances.
 */
@Mod.EventBusSubscriber(
        modid = "talent_editor",
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CounterForgeEvents {

    private CounterForgeEvents() {}

    /**
     * A KILL is credited when m_7639_ of the death source is a ServerPlayer, using that player's
     * m_21205_ stack. The amount of 0 gives amount-scaled rules no increment.
     */
    @SubscribeEvent
    public static void livingDeath(LivingDeathEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            TalentEditorMod.COUNTERS.record(
                    CounterEventType.KILL,
                    player,
                    event.getEntity(),
                    player.m_21205_(),
                    event.getSource(),
                    0.0D
            );
        }
    }

    @SubscribeEvent
    public static void livingDamage(LivingDamageEvent event) {
        // Zero or negative damage is ignored for both the attacker and the victim.
        if (event.getAmount() <= 0.0F) {
            return;
        }
        // When one player hurts another, both blocks run: the attacker records DAMAGE_DEALT and
        // the victim records DAMAGE_TAKEN. A player who is both source and target records both.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            TalentEditorMod.COUNTERS.record(
                    CounterEventType.DAMAGE_DEALT,
                    attacker, event.getEntity(), attacker.m_21205_(),
                    event.getSource(), event.getAmount()
            );
        }
        if (event.getEntity() instanceof ServerPlayer victim) {
            // The related entity here is m_7639_ of the source, which may be null; the context
            // then treats it as absent.
            TalentEditorMod.COUNTERS.record(
                    CounterEventType.DAMAGE_TAKEN,
                    victim, event.getSource().m_7639_(), victim.m_21205_(),
                    event.getSource(), event.getAmount()
            );
        }
    }

    @SubscribeEvent
    public static void itemUseFinished(LivingEntityUseItemEvent.Finish event) {
        // Counted when using an item finishes, with the event's item as the related stack.
        if (event.getEntity() instanceof ServerPlayer player) {
            TalentEditorMod.COUNTERS.record(
                    CounterEventType.ITEM_USE,
                    player, null, event.getItem(), null, 0.0D
            );
        }
    }

    @SubscribeEvent
    public static void entityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand events are counted, so an off-hand event for the same interaction does
        // not add a second count.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND) {
            TalentEditorMod.COUNTERS.record(
                    CounterEventType.ENTITY_INTERACT,
                    player, event.getTarget(),
                    player.m_21120_(event.getHand()), null, 0.0D
            );
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Restricting to END and ServerPlayer runs the counter tick once per server tick for each
        // player.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player) {
            TalentEditorMod.COUNTERS.playerTick(player);
        }
    }
}

/*
 * Delays presentation actions by their atTick offset. schedule stores a due value of m_46467_ plus
 * atTick, and the END-phase server tick hands each due cue to ParticleAnimationService,
 * PresentationTransformService or TalentPresentationService. Cues whose player has m_213877_ true,
 * or is no longer the instance found by UUID, are dropped without running. The queue is emptied
 * when the server stops.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.PlaySoundAction;
import com.belmeza.talenteditor.domain.PresentationTransformAction;
import com.belmeza.talenteditor.domain.ShowMessageAction;
import com.belmeza.talenteditor.domain.SpawnParticlesAction;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "talent_editor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PresentationTimelineService {
    private static final ArrayList<Cue> PENDING = new ArrayList<>();

    private PresentationTimelineService() {}

    /**
     * Any other action type returns 0 and is due at the scheduling tick itself.
     */
    public static int atTick(CompiledAction action) {
        if (action instanceof PlaySoundAction sound) return sound.atTick();
        if (action instanceof ShowMessageAction message) return message.atTick();
        if (action instanceof SpawnParticlesAction particles) return particles.atTick();
        if (action instanceof PresentationTransformAction transform) return transform.atTick();
        return 0;
    }

    public static boolean schedule(ServerPlayer player, CompiledAction action, boolean synthesized) {
        // Caps are 2048 cues overall and 128 per player object; above either, the action is
        // dropped and false is returned.
        if (PENDING.size() >= 2048
                || PENDING.stream().filter(cue -> cue.player == player).count()
                >= 128L) return false;
        PENDING.add(new Cue(player, action, synthesized, player.m_284548_().m_46467_() + atTick(action)));
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            var cue = iterator.next();
            var player = cue.player;
            if (player.m_213877_()
                    || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player) {
                iterator.remove();
                continue;
            }
            // The list is unsorted, so every cue is checked each tick and due cues run in
            // insertion order.
            if (player.m_284548_().m_46467_() < cue.dueTick) continue;
            iterator.remove();
            // The results of start are ignored, so an action refused there by cooldown or caps is
            // lost.
            if (cue.action instanceof SpawnParticlesAction particles) {
                ParticleAnimationService.start(player, particles);
            } else if (cue.action instanceof PresentationTransformAction transform) {
                PresentationTransformService.start(player, transform);
            } else {
                TalentPresentationService.executePresentation(player, cue.action, cue.synthesized);
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        PENDING.clear();
    }

    private record Cue(ServerPlayer player, CompiledAction action, boolean synthesized, long dueTick) {}
}

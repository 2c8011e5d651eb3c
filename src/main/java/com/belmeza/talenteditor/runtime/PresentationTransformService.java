/*
 * Plays a timed transform on one player: start records an Animation, sets m_20242_ to true when
 * the action has a non-zero offset, and applies age 0 at once. Each END-phase server tick moves
 * the player by the change in positionFactor and sends alpha and scale to that player. When the
 * duration ends, the player is gone or replaced, or the server stops, finish restores the saved
 * m_20068_ value and sends a reset packet. At most one animation per UUID and 128 overall are
 * held.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.PresentationTransformAction;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.PresentationTransformPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "talent_editor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PresentationTransformService {
    private static final Map<UUID, Animation> ACTIVE = new HashMap<>();

    private PresentationTransformService() {}

    public static boolean start(ServerPlayer player, PresentationTransformAction action) {
        // A second transform for a player already animating is refused, not queued.
        if (ACTIVE.containsKey(player.m_20148_()) || ACTIVE.size() >= 128) return false;
        boolean moving = action.offsetX() != 0 || action.offsetY() != 0 || action.offsetZ() != 0;
        var animation = new Animation(player, action, player.m_284548_().m_46467_(), player.m_20068_(), moving);
        ACTIVE.put(player.m_20148_(), animation);
        if (moving) player.m_20242_(true);
        update(animation, 0);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            var animation = iterator.next();
            var player = animation.player;
            if (player.m_213877_() || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player) {
                finish(animation);
                iterator.remove();
                continue;
            }
            long age = player.m_284548_().m_46467_() - animation.started;
            if (age < 0 || age >= animation.action.durationTicks()) {
                finish(animation);
                iterator.remove();
                continue;
            }
            // Age 0 was applied by start.
            if (age > 0) update(animation, (int) age);
        }
    }

    private static void update(Animation animation, int age) {
        var player = animation.player;
        var action = animation.action;
        // progress runs 0 to 1 over durationTicks; positionFactor maps it to the fraction of the
        // offset to apply.
        double progress = action.durationTicks() <= 1 ? 0.0 : (double) age / (action.durationTicks() - 1);
        double eased = action.positionFactor(progress);
        if (animation.moving && !animation.blocked) {
            // Moves by the change since the last applied factor, so the steps add up to offset
            // times the latest factor. Example: offsetY 2 with factors 0.25 then 0.5 moves 0.5,
            // then 0.5 more.
            double delta = eased - animation.lastFactor;
            double x = action.offsetX() * delta, y = action.offsetY() * delta, z = action.offsetZ() * delta;
            var next = player.m_20191_().m_82386_(x, y, z);
            // If the moved box fails m_45756_, movement stops for the rest of the run, but alpha
            // and scale are still sent.
            if (player.m_284548_().m_45756_(player, next)) {
                player.m_6021_(player.m_20185_() + x, player.m_20186_() + y, player.m_20189_() + z);
                player.m_20334_(0.0, 0.0, 0.0);
                player.f_19789_ = 0F;
                animation.lastFactor = eased;
            } else {
                animation.blocked = true;
            }
        }
        // Alpha and scale follow the linear progress, not the eased factor.
        float alpha = (float) (action.alphaFrom() + (action.alphaTo() - action.alphaFrom()) * progress);
        float scale = (float) (action.scaleFrom() + (action.scaleTo() - action.scaleFrom()) * progress);
        EditorNetwork.sendPresentationTransform(player,
                new PresentationTransformPacket(player.m_20148_(), alpha, scale, 0F, 0F, 0F, false));
    }

    private static void finish(Animation animation) {
        // The flag is restored before the presence check, so it is reset even for a player that
        // left.
        if (animation.moving) animation.player.m_20242_(animation.originalNoGravity);
        if (!animation.player.m_213877_()
                && animation.player.f_8924_.m_6846_().m_11259_(animation.player.m_20148_()) == animation.player) {
            // Sends alpha 1, scale 1 and true in the last field, where update sends false.
            EditorNetwork.sendPresentationTransform(animation.player,
                    new PresentationTransformPacket(animation.player.m_20148_(), 1F, 1F, 0F, 0F, 0F, true));
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (var animation : ACTIVE.values()) finish(animation);
        ACTIVE.clear();
    }

    private static final class Animation {
        final ServerPlayer player;
        final PresentationTransformAction action;
        final long started;
        final boolean originalNoGravity;
        final boolean moving;
        /**
         * Set once a step is refused and never cleared.
         */
        boolean blocked;
        /**
         * Factor already applied to the position; starts at 0.
         */
        double lastFactor;

        Animation(ServerPlayer player, PresentationTransformAction action, long started,
                  boolean originalNoGravity, boolean moving) {
            this.player = player;
            this.action = action;
            this.started = started;
            this.originalNoGravity = originalNoGravity;
            this.moving = moving;
        }
    }
}

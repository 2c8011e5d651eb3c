/*
 * Plays particle effects on a player, optionally repeated over time. start checks the particle
 * type, a cooldown per player and action, and caps on running animations, emits the first wave at
 * age 0, and registers an Animation when durationTicks exceeds 1. The END-phase server tick then
 * re-emits each animation at every multiple of intervalTicks until its age reaches durationTicks,
 * and drops it early when m_213877_ is true. emit shares one 128-particle budget per player per
 * gameTime value, and uses either direct m_8624_ calls for plain effects or a ParticleWavePacket
 * carrying interpolated alpha, tint and size. All three collections are emptied when the server
 * stops.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.ParticleTint;
import com.belmeza.talenteditor.domain.SpawnParticlesAction;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.ParticleWavePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "talent_editor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ParticleAnimationService {
    /**
     * Running repeated effects, capped in start at 8 per player and 128 overall.
     */
    private static final ArrayList<Animation> ACTIVE = new ArrayList<>();
    /**
     * Cooldown bookkeeping keyed by player UUID plus the whole action record, so equal actions
     * share one cooldown; holds the m_46467_ value of the last successful start.
     */
    private static final Map<Key, Long> LAST_STARTED = new HashMap<>();
    /**
     * Per-player particle counter for the current gameTime value; see emit.
     */
    private static final Map<UUID, Budget> PER_TICK = new HashMap<>();

    private ParticleAnimationService() {}

    public static boolean start(ServerPlayer player, SpawnParticlesAction action) {
        if (!(ForgeRegistries.PARTICLE_TYPES.getValue(action.particle()) instanceof SimpleParticleType particle)) return false;
        var level = player.m_284548_();
        var now = level.m_46467_();
        var key = new Key(player.m_20148_(), action);
        // Default far enough in the past to never block, without overflowing the subtraction
        if (now - LAST_STARTED.getOrDefault(key, Long.MIN_VALUE / 2) < action.cooldownTicks()) return false;
        // Players are matched by reference, so a ninth concurrent animation for the same object is
        // refused.
        if (ACTIVE.stream().filter(animation -> animation.player == player).count() >= 8L
                || ACTIVE.size() >= 128) return false;
        // If the first wave is refused by the per-tick budget, nothing is recorded, so no cooldown
        // starts and a later call can still succeed.
        if (!emit(player, particle, action, 0)) return false;
        LAST_STARTED.put(key, now);
        // A one-tick action needs only the wave already sent; longer ones are kept so tick can
        // emit later waves.
        if (action.durationTicks() > 1) ACTIVE.add(new Animation(player, particle, action, now));
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            var animation = iterator.next();
            var player = animation.player;
            if (player.m_213877_()) {
                iterator.remove();
                continue;
            }
            // A negative age is handled like an expired one: the animation is removed.
            long age = player.m_284548_().m_46467_() - animation.started;
            if (age < animation.action.durationTicks() && age >= 0) {
                // Age 0 was emitted by start and is skipped. Example: durationTicks 20 and
                // intervalTicks 5 give waves at ages 5, 10 and 15, and the animation is removed at
                // age 20.
                if (age > 0 && age % animation.action.intervalTicks() == 0) {
                    emit(player, animation.particle, animation.action, age);
                }
            } else {
                iterator.remove();
            }
        }
        // Both maps are bounded by wiping them whole past 4096 entries, which drops every cooldown
        // and budget at once.
        if (LAST_STARTED.size() > 4096) LAST_STARTED.clear();
        if (PER_TICK.size() > 4096) PER_TICK.clear();
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        ACTIVE.clear();
        LAST_STARTED.clear();
        PER_TICK.clear();
    }

    /**
     * Returns false only when this wave would push the player's count for this gameTime above 128;
     * otherwise it sends to each viewer in range and returns true even when no viewer is near.
     */
    private static boolean emit(ServerPlayer player, SimpleParticleType particle, SpawnParticlesAction action, long age) {
        var level = player.m_284548_();
        long gameTime = level.m_46467_();
        var budget = PER_TICK.computeIfAbsent(player.m_20148_(), ignored -> new Budget());
        // Example: two 70-particle waves in the same tick; the first brings count to 70, the
        // second would reach 140, above 128, and is refused.
        if (budget.tick != gameTime) { budget.tick = gameTime; budget.count = 0; }
        if (budget.count + action.count() > 128) return false;
        budget.count += action.count();
        // The anchor adds a fixed 0.15 for "feet", 0.9 of m_20206_ for "head", and 0.52 of it for
        // any other value.
        double y = player.m_20186_() + switch (action.anchor()) {
            case "feet" -> 0.15;
            case "head" -> player.m_20206_() * 0.9;
            default -> player.m_20206_() * 0.52;
        };
        double x = player.m_20185_(), z = player.m_20189_();
        // Compared with m_20275_ below, so the threshold is viewDistance squared.
        double maxDistance = action.viewDistance() * action.viewDistance();
        // Only effects with no fade, colour, hue shift or resize and none of the three packet
        // motions take the m_8624_ path; anything else goes through ParticleWavePacket.
        var legacy = action.alphaFrom() == 1.0 && action.alphaTo() == 1.0
                && action.colorFrom() < 0 && action.colorTo() < 0
                && action.hueShiftDegrees() == 0F
                && action.sizeFrom() == 1.0 && action.sizeTo() == 1.0
                && !Set.of("spiral", "ring", "fountain").contains(action.motion());
        if (legacy) {
            for (var viewer : level.m_6907_()) {
                if (viewer.m_20275_(x, y, z) > maxDistance) continue;
                // "burst" makes one m_8624_ call per viewer with a vertical spread of 0.7 times
                // the radius; the boolean argument is true when viewDistance exceeds 32.
                if (action.motion().equals("burst")) {
                    level.m_8624_(viewer, particle, action.viewDistance() > 32, x, y, z, action.count(),
                            action.radius(), action.radius() * 0.7, action.radius(), action.speed());
                } else {
                    // Each particle gets a random angle, height and a radius between half and all
                    // of action.radius. "inward" starts on that circle with negated speed; other
                    // motions start 0.15 from the centre with positive speed. Values are drawn
                    // inside the viewer loop, so each viewer gets its own layout.
                    var random = player.m_217043_();
                    for (int i = 0; i < action.count(); i++) {
                        double angle = random.m_188500_() * Math.PI * 2;
                        double vertical = (random.m_188500_() - 0.5) * action.radius();
                        double radius = action.radius() * (0.5 + random.m_188500_() * 0.5);
                        double xx = Math.cos(angle), zz = Math.sin(angle);
                        boolean inward = action.motion().equals("inward");
                        double px = x + (inward ? xx * radius : xx * 0.15);
                        double py = y + vertical;
                        double pz = z + (inward ? zz * radius : zz * 0.15);
                        double velocity = action.speed() * (inward ? -1 : 1);
                        level.m_8624_(viewer, particle, action.viewDistance() > 32, px, py, pz,
                                0, xx * velocity, vertical / Math.max(action.radius(), 0.1) * velocity, zz * velocity, 1.0);
                    }
                }
            }
            return true;
        }
        // t runs from 0 at age 0 to 1 at age durationTicks - 1. Example: durationTicks 11 and age
        // 5 give t = 0.5, so alpha, tint and size sit halfway between their from and to values.
        float t = action.durationTicks() <= 1 ? 0F : (float) age / (action.durationTicks() - 1);
        float alpha = (float) (action.alphaFrom() + (action.alphaTo() - action.alphaFrom()) * t);
        int tint = ParticleTint.at(action.colorFrom(), action.colorTo(), t);
        float size = (float) (action.sizeFrom() + (action.sizeTo() - action.sizeFrom()) * t);
        // Motion, count, radius and speed go out unchanged; the layout for spiral, ring and
        // fountain is not computed in this class.
        var packet = new ParticleWavePacket(action.particle(), action.motion(), x, y, z, action.count(),
                action.radius(), action.speed(), alpha, (int) age, player.m_217043_().m_188505_(), tint, action.hueShiftDegrees(), size);
        for (var viewer : level.m_6907_())
            if (viewer.m_20275_(x, y, z) <= maxDistance)
                EditorNetwork.sendParticleWave(viewer, packet);
        return true;
    }

    /**
     * Uses the UUID rather than the player object, so a cooldown applies to any ServerPlayer with
     * that UUID.
     */
    private record Key(UUID player, SpawnParticlesAction action) {}
    private record Animation(ServerPlayer player, SimpleParticleType particle, SpawnParticlesAction action, long started) {}
    private static final class Budget { long tick = Long.MIN_VALUE; int count; }
}

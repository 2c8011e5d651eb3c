package com.belmeza.talenteditor.runtime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side idle detector that counts how long each player's position has stayed unchanged.
 * Vertical movement counts as movement; a dimension change or a jump of more than 64 blocks
 * starts a fresh sample.
 */
public final class PlayerMotionTracker {
    /**
     * The epsilon is squared, so a move of up to 0.001 blocks still counts as standing still.
     */
    private static final double STATIONARY_EPSILON_SQUARED = 1.0E-6;
    private static final double TELEPORT_DISTANCE_SQUARED = 64.0 * 64.0;
    /**
     * compute on this map updates a player's sample atomically.
     */
    private static final Map<UUID, Sample> SAMPLES = new ConcurrentHashMap<>();

    private PlayerMotionTracker() {}

    public static void tick(ServerPlayer player) {
        var dimension = player.m_9236_().m_46472_().m_135782_();
        var current = new Sample(dimension, player.m_20185_(), player.m_20186_(), player.m_20189_(), 0, 0.0);
        SAMPLES.compute(player.m_20148_(), (ignored, previous) -> next(previous, current));
    }

    /** Number of consecutive unchanged-position server ticks, saturating at Long.MAX_VALUE. */
    public static long stationaryTicks(ServerPlayer player) {
        var sample = SAMPLES.get(player.m_20148_());
        return sample == null ? 0L : sample.stationaryTicks();
    }

    /** Distance moved in the latest sampled tick. */
    public static double lastMovement(ServerPlayer player) {
        var sample = SAMPLES.get(player.m_20148_());
        return sample == null ? 0.0 : sample.lastMovement();
    }

    public static void remove(ServerPlayer player) {
        SAMPLES.remove(player.m_20148_());
    }

    static Sample next(Sample previous, Sample current) {
        // A first sample or a dimension change starts counting again from zero.
        if (previous == null || !previous.dimension().equals(current.dimension())) return current;
        var dx = current.x() - previous.x();
        var dy = current.y() - previous.y();
        var dz = current.z() - previous.z();
        double squared = dx * dx + dy * dy + dz * dz;
        // Non-finite coordinates restart the sample the same way a jump of over 64 blocks does.
        if (!Double.isFinite(squared) || squared > TELEPORT_DISTANCE_SQUARED) return current;
        // Stops at Long.MAX_VALUE instead of wrapping negative.
        long stationary = squared <= STATIONARY_EPSILON_SQUARED
                ? previous.stationaryTicks() == Long.MAX_VALUE ? Long.MAX_VALUE : previous.stationaryTicks() + 1
                : 0;
        return new Sample(current.dimension(), current.x(), current.y(), current.z(), stationary, Math.sqrt(squared));
    }

    record Sample(ResourceLocation dimension, double x, double y, double z, long stationaryTicks, double lastMovement) {}
}

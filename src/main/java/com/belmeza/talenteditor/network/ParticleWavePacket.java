/*
 * Describes a burst of particles for the client to play: particle type, a short motion name,
 * position, count, radius, speed, alpha, age and seed, plus color, hue shift and size. The two
 * shorter constructors fill the trailing fields with defaults. encode writes every field in
 * declaration order and decode reads them back in that order. handle gives the packet to
 * ParticleWavePlayback only on the client.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ParticleWavePlayback;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ParticleWavePacket(
        ResourceLocation particle,
        String motion,
        double x,
        double y,
        double z,
        int count,
        double radius,
        double speed,
        float alpha,
        int age,
        long seed,
        int color,
        float hueShiftDegrees,
        float size
) {

    public ParticleWavePacket(
            ResourceLocation particle,
            String motion,
            double x,
            double y,
            double z,
            int count,
            double radius,
            double speed,
            float alpha,
            int age,
            long seed) {
        // Defaults are color -1, hue shift 0 degrees and size 1, so a caller giving only the first
        // eleven arguments always gets exactly those three values.
        this(particle, motion, x, y, z, count, radius, speed, alpha, age, seed, -1, 0.0F, 1.0F);
    }

    public ParticleWavePacket(
            ResourceLocation particle,
            String motion,
            double x,
            double y,
            double z,
            int count,
            double radius,
            double speed,
            float alpha,
            int age,
            long seed,
            int color,
            float hueShiftDegrees) {
        // Keeps the given color and hue shift and sets only size to 1.
        this(particle, motion, x, y, z, count, radius, speed, alpha, age, seed, color, hueShiftDegrees, 1.0F);
    }

    static void encode(ParticleWavePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.particle);
        // encode and decode both pass 16 for the motion string, so the two values have to be
        // changed together.
        buffer.m_130072_(packet.motion, 16);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.m_130130_(packet.count);
        buffer.writeDouble(packet.radius);
        buffer.writeDouble(packet.speed);
        buffer.writeFloat(packet.alpha);
        buffer.m_130130_(packet.age);
        buffer.writeLong(packet.seed);
        // Color goes through writeInt, a fixed four-byte signed int, so negative values such as
        // the default -1 keep their exact bits, and decode reads it back with readInt to match.
        buffer.writeInt(packet.color);
        buffer.writeFloat(packet.hueShiftDegrees);
        buffer.writeFloat(packet.size);
    }

    static ParticleWavePacket decode(FriendlyByteBuf buffer) {
        return new ParticleWavePacket(
                buffer.m_130281_(),
                buffer.m_130136_(16),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.m_130242_(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.m_130242_(),
                buffer.readLong(),
                buffer.readInt(),
                buffer.readFloat(),
                buffer.readFloat());
    }

    static void handle(ParticleWavePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ParticleWavePlayback.accept(packet));
        contextSupplier.get().setPacketHandled(true);
    }
}

/*
 * Turns a received ParticleWavePacket into particles on the client. The packet is dropped when
 * f_91073_ is null, when any numeric field is non-finite or out of range, or when its id does not
 * map to a SimpleParticleType. Otherwise count particles are spawned, each placed and given a
 * velocity by the motion pattern named in the packet, with random parts drawn from a RandomSource
 * built from the packet's seed. Each spawned particle then gets the packet's alpha, an optional
 * size scale and an optional color and hue shift.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.ParticleTint;
import com.belmeza.talenteditor.mixin.client.ParticleAlphaAccessor;
import com.belmeza.talenteditor.mixin.client.ParticleColorAccessor;
import com.belmeza.talenteditor.network.ParticleWavePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

/** Spawns the particles described by a received wave packet, after validating its values. */
public final class ParticleWavePlayback {
    private ParticleWavePlayback() {}

    public static void accept(ParticleWavePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        // Accepted ranges: count 1 to 128, radius 0 to 4, speed 0 to 0.3, alpha 0 to 1, hue shift
        // at most 180 degrees either way, size 0.1 to 4, and color -1 to 0xFFFFFF. Any negative
        // color keeps the particle's own color.
        if (packet.count() < 1 || packet.count() > 128
                || !Double.isFinite(packet.radius())
                || packet.radius() < 0
                || packet.radius() > 4
                || !Double.isFinite(packet.speed())
                || packet.speed() < 0
                || packet.speed() > 0.3
                || !Float.isFinite(packet.alpha())
                || packet.alpha() < 0f
                || packet.alpha() > 1f
                || !Float.isFinite(packet.hueShiftDegrees())
                || Math.abs(packet.hueShiftDegrees()) > 180f
                || !Float.isFinite(packet.size())
                || packet.size() < 0.1f
                || packet.size() > 4f
                || packet.color() < -1
                || packet.color() > 0xFFFFFF) {
            return;
        }
        SimpleParticleType type = ForgeRegistries.PARTICLE_TYPES.getValue(packet.particle()) instanceof SimpleParticleType simple
                ? simple : null;
        if (type == null) return;

        RandomSource random = RandomSource.m_216335_(packet.seed());
        for (int index = 0; index < packet.count(); index++) {
            double x = packet.x(), y = packet.y(), z = packet.z(), vx, vy, vz;
            // Random offsets are scaled by radius, with the vertical offset at 0.7 of it. The
            // velocity is random and scaled by speed.
            if (packet.motion().equals("burst")) {
                x += random.m_188583_() * packet.radius();
                y += random.m_188583_() * packet.radius() * .7;
                z += random.m_188583_() * packet.radius();
                vx = random.m_188583_() * packet.speed();
                vy = random.m_188583_() * packet.speed();
                vz = random.m_188583_() * packet.speed();
            } else if (packet.motion().equals("spiral")) {
                // Spreads the particles evenly around a circle that turns 0.35 radians per age
                // step. Example with count 4 at age 0: angles 0, π/2, π and 3π/2. Height steps by
                // index % 4, and the velocity is tangential with a lift of half the speed.
                double angle = packet.age() * .35 + index * Math.PI * 2 / packet.count();
                // The radius never goes below 0.15, so a zero radius still makes a visible spiral.
                double radius = Math.max(.15, packet.radius());
                double cosine = Math.cos(angle), sine = Math.sin(angle);
                x += cosine * radius; y += (index % 4) * radius * .12; z += sine * radius;
                vx = -sine * packet.speed(); vy = packet.speed() * .5; vz = cosine * packet.speed();
            } else if (packet.motion().equals("ring")) {
                // Evenly spaced on a circle of the packet's radius, turning 0.15 radians per age
                // step. Each particle moves outward with a small upward component of 0.2 times
                // speed.
                double angle = index * Math.PI * 2 / packet.count() + packet.age() * .15;
                double cosine = Math.cos(angle), sine = Math.sin(angle);
                x += cosine * packet.radius(); z += sine * packet.radius();
                vx = cosine * packet.speed(); vz = sine * packet.speed(); vy = packet.speed() * .2;
            } else if (packet.motion().equals("fountain")) {
                // Starts within 0.3 of the radius around the center, with horizontal speed halved
                // and upward speed at 1.5 times speed plus a random share.
                double angle = random.m_188500_() * Math.PI * 2;
                double radius = random.m_188500_() * packet.radius() * .3;
                double cosine = Math.cos(angle), sine = Math.sin(angle);
                x += cosine * radius; z += sine * radius;
                vx = cosine * packet.speed() * .5;
                vy = packet.speed() * (1.5 + random.m_188500_());
                vz = sine * packet.speed() * .5;
            } else if (packet.motion().equals("inward")
                    || packet.motion().equals("outward")) {
                double angle = random.m_188500_() * Math.PI * 2;
                double height = (random.m_188500_() - .5) * packet.radius();
                // Inward particles start out at this distance and move toward the center. Outward
                // ones start 0.15 from the center and move away.
                double distance = packet.radius() * (.5 + random.m_188500_() * .5);
                double cosine = Math.cos(angle), sine = Math.sin(angle);
                boolean inward = packet.motion().equals("inward");
                double velocity = packet.speed() * (inward ? -1 : 1);
                x += inward ? cosine * distance : cosine * .15;
                y += height;
                z += inward ? sine * distance : sine * .15;
                // The vertical speed follows the particle's height relative to the radius. The 0.1
                // floor avoids a division by zero when the radius is 0.
                vx = cosine * velocity; vy = (height / Math.max(packet.radius(), .1)) * velocity; vz = sine * velocity;
            } else {
                // motion is the same on every pass, so an unknown value returns before any
                // particle is spawned.
                return;
            }

            Particle particle = minecraft.f_91061_.m_107370_(type, x, y, z, vx, vy, vz);
            // A null particle skips only this index.
            if (particle == null) continue;
            ((ParticleAlphaAccessor) particle).talentEditor$setAlpha(packet.alpha());
            // A size of exactly 1 leaves the particle's scale untouched.
            if (packet.size() != 1f) particle.m_6569_(packet.size());
            // Recolors only when the packet gives a color or a nonzero hue shift.
            if (packet.color() >= 0 || packet.hueShiftDegrees() != 0f) {
                int color = packet.color();
                if (color < 0) {
                    ParticleColorAccessor original = (ParticleColorAccessor) particle;
                    // Packs the particle's own channels into 0xRRGGBB after clamping each to 0 to
                    // 1. Example: 1.0, 0.5 and 0.0 give 255, 128 and 0, which is 0xFF8000.
                    color = Math.round(Math.max(0, Math.min(1, original.talentEditor$getRed())) * 255) << 16
                            | Math.round(Math.max(0, Math.min(1, original.talentEditor$getGreen())) * 255) << 8
                            | Math.round(Math.max(0, Math.min(1, original.talentEditor$getBlue())) * 255);
                }
                color = ParticleTint.rotateHue(color, packet.hueShiftDegrees());
                // Splits the shifted color back into channels of 0 to 1.
                particle.m_107253_(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f);
            }
        }
    }
}

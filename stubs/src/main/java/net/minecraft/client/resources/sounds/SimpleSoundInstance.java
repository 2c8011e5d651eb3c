// Stand-in for Minecraft's SimpleSoundInstance: a sound event played once or looping, with volume, pitch and position.
package net.minecraft.client.resources.sounds;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final boolean looping;
    private final double x;
    private final double y;
    private final double z;
    private final boolean relative;

    /**
     * The random source, delay and attenuation are ignored in this stub, unlike Minecraft, whose
     * sound instance keeps all three for playback.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch,
            RandomSource random, boolean looping, int delay, SoundInstance.Attenuation attenuation,
            double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    @Override
    public ResourceLocation m_7904_() {
        return location;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s [%s] volume=%.2f pitch=%.2f%s%s", location,
                source.name().toLowerCase(Locale.ROOT), volume, pitch, looping ? " looping" : "",
                relative ? "" : String.format(Locale.ROOT, " at (%.1f, %.1f, %.1f)", x, y, z));
    }
}

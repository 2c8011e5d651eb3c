// Stand-in for Minecraft's SoundEvent: a sound by its id, heard within a range that grows with the volume.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private static final float DEFAULT_RANGE = 16.0F;

    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** createVariableRangeEvent. */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    /** getLocation. */
    public ResourceLocation m_11660_() {
        return location;
    }

    /** getRange: how far away the sound is heard at this volume. */
    public float m_215668_(float volume) {
        return volume > 1.0F ? DEFAULT_RANGE * volume : DEFAULT_RANGE;
    }
}

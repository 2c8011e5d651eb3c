/*
 * Describes a play_sound action with a sound ID, sound source, volume, pitch and start tick; only
 * the sound and source are checked, both for null.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public record PlaySoundAction(
        ResourceLocation sound,
        SoundSource source,
        float volume,
        float pitch,
        int atTick) implements CompiledAction {
    public static final ResourceLocation TYPE =
            new ResourceLocation("talent_editor", "play_sound");

    public PlaySoundAction {
        sound = Objects.requireNonNull(sound, "sound");
        source = Objects.requireNonNull(source, "source");
    }

    /**
     * Shorthand that starts the sound at tick 0.
     */
    public PlaySoundAction(
            ResourceLocation sound, SoundSource source, float volume, float pitch) {
        this(sound, source, volume, pitch, 0);
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
}

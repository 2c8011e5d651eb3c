// Stand-in for Minecraft's SoundInstance: one request to play a sound event.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    /** getLocation: the sound event's id. */
    ResourceLocation m_7904_();

    public enum Attenuation {
        NONE, LINEAR;
    }
}

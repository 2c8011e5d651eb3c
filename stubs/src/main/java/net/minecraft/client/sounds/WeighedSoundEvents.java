// Stand-in for Minecraft's WeighedSoundEvents: a sound event defined in a sounds.json, with its sound files.
package net.minecraft.client.sounds;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final List<String> sounds;

    public WeighedSoundEvents(ResourceLocation location, List<String> sounds) {
        this.location = location;
        this.sounds = List.copyOf(sounds);
    }

    @Override
    public String toString() {
        return location + " " + sounds;
    }
}

// Stand-in for Minecraft's SoundManager: knows the sound events of the loaded sounds.json files and plays none aloud, only keeps track of what was played.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
    /** There is no audio to decode, so a sound counts as playing for this many ticks. */
    private static final int PLAYING_TICKS = 20;

    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final List<SoundInstance> played = new ArrayList<>();
    private final Map<SoundInstance, Integer> playing = new IdentityHashMap<>();
    private final Set<ResourceLocation> warnedUnknown = new HashSet<>();

    /**
     * Reads every namespace's sounds.json, lowest pack first (stand-in plumbing for the real
     * reload listener): an entry adds its sound files to the event, or replaces them with
     * "replace": true. The stand-in has no vanilla assets, so the vanilla sounds.json is taken to
     * define the minecraft sound events the game registers, as the real one does.
     */
    public void loadSoundEvents(ResourceManager resources) {
        Map<ResourceLocation, List<String>> sounds = new HashMap<>();
        for (ResourceLocation id : ForgeRegistries.SOUND_EVENTS.getKeys()) {
            if (id.m_135827_().equals("minecraft")) {
                sounds.put(id, new ArrayList<>());
            }
        }
        for (String namespace : resources.m_7187_()) {
            for (Resource resource : resources.m_213829_(new ResourceLocation(namespace, "sounds.json"))) {
                try (Reader reader = resource.m_215508_()) {
                    for (Map.Entry<String, JsonElement> event : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        JsonObject definition = event.getValue().getAsJsonObject();
                        List<String> files = sounds.computeIfAbsent(new ResourceLocation(namespace, event.getKey()), id -> new ArrayList<>());
                        if (definition.has("replace") && definition.get("replace").getAsBoolean()) {
                            files.clear();
                        }
                        if (definition.has("sounds")) {
                            for (JsonElement sound : definition.getAsJsonArray("sounds")) {
                                files.add(sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString());
                            }
                        }
                    }
                } catch (IOException | RuntimeException error) {
                    LOGGER.warn("Invalid {} list in resource pack: '{}'", "sounds.json", resource.m_215506_(), error);
                }
            }
        }
        registry.clear();
        sounds.forEach((id, files) -> registry.put(id, new WeighedSoundEvents(id, files)));
    }

    /** play: a known sound event starts playing; an unknown one is warned about once. */
    public void m_120367_(SoundInstance sound) {
        played.add(sound);
        if (m_120384_(sound.m_7904_()) == null) {
            if (warnedUnknown.add(sound.m_7904_())) {
                LOGGER.warn("Unable to play unknown soundEvent: {}", sound.m_7904_());
            }
            return;
        }
        playing.put(sound, PLAYING_TICKS);
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    /** getSoundEvent: null when no sounds.json defines it. */
    public WeighedSoundEvents m_120384_(ResourceLocation id) {
        return registry.get(id);
    }

    /** getAvailableSounds */
    public Collection<ResourceLocation> m_120354_() {
        return registry.keySet();
    }

    /** tick: playing sounds run out. */
    public void m_120389_(boolean paused) {
        if (!paused) {
            playing.replaceAll((sound, ticks) -> ticks - 1);
            playing.values().removeIf(ticks -> ticks <= 0);
        }
    }

    /** Every sound handed to play, in order (stand-in plumbing for reading the sounds played). */
    public List<SoundInstance> played() {
        return Collections.unmodifiableList(played);
    }
}

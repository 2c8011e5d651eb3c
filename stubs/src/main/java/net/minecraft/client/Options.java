// Stand-in for Minecraft's Options: the client settings the mod touches (resource pack lists, camera, key mappings), saved to options.txt.
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Options {
    private static final Logger LOGGER = LoggerFactory.getLogger(Options.class);
    private static final Gson GSON = new Gson();
    private static final TypeToken<List<String>> LIST_OF_STRINGS = new TypeToken<>() {};

    private final File optionsFile;
    /** keyMappings: the mappings shown and saved, filled by RegisterKeyMappingsEvent. */
    public KeyMapping[] f_92059_ = new KeyMapping[0];
    /** resourcePacks: ids of the selected resource packs. */
    public List<String> f_92117_ = new ArrayList<>();
    /** incompatibleResourcePacks: selected ids whose pack format does not match. */
    public List<String> f_92118_ = new ArrayList<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** Reads options.txt in the game directory when there is one. */
    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        if (!optionsFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String value = line.substring(colon + 1);
                switch (line.substring(0, colon)) {
                    case "resourcePacks" -> f_92117_ = new ArrayList<>(GSON.fromJson(value, LIST_OF_STRINGS));
                    case "incompatibleResourcePacks" -> f_92118_ = new ArrayList<>(GSON.fromJson(value, LIST_OF_STRINGS));
                    default -> { }
                }
            }
        } catch (IOException | RuntimeException error) {
            LOGGER.error("Failed to load options", error);
        }
    }

    /** setCameraType */
    public void m_92157_(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** save: writes options.txt. */
    public void m_92169_() {
        try {
            Files.createDirectories(optionsFile.toPath().toAbsolutePath().getParent());
            Files.write(optionsFile.toPath(), List.of(
                    "resourcePacks:" + GSON.toJson(f_92117_),
                    "incompatibleResourcePacks:" + GSON.toJson(f_92118_)), StandardCharsets.UTF_8);
        } catch (IOException error) {
            LOGGER.error("Failed to save options", error);
        }
    }
}

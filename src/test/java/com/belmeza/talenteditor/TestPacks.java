package com.belmeza.talenteditor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes a map maker's data pack into a game folder, where the launcher's world finds it: world/datapacks/<pack>. */
public final class TestPacks {
    private TestPacks() {
    }

    /**
     * Writes (or overwrites) the pack's pack.mcmeta and files, given as pairs of a path under data/ and its text, e.g.
     * "mymap/talent_editor/talents/swift.json", "{...}". Other files of the pack are left as they are.
     */
    public static Path write(Path gameDir, String pack, String... pathsAndTexts) {
        Path root = gameDir.resolve("world/datapacks").resolve(pack);
        try {
            Files.createDirectories(root);
            Files.writeString(root.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 15, \"description\": \"" + pack + "\"}}");
            for (int index = 0; index < pathsAndTexts.length; index += 2) {
                Path file = root.resolve("data").resolve(pathsAndTexts[index]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, pathsAndTexts[index + 1]);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return root;
    }
}

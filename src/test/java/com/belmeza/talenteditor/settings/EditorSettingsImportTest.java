/*
 * Checks two paths into the editor settings: the settings.json a world holds when the server
 * starts, and archives imported through the settings screen's Pack Tools. A file with some keys
 * missing keeps the keys it has and takes defaults for the rest, while a file with an unknown
 * value falls back to the defaults entirely. Neither of the two refused imports changes the
 * running settings or writes a settings file.
 */
package com.belmeza.talenteditor.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestScreens;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraftforge.launcher.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The world's settings.json as the server reads it at start, and the import refusals an operator meets in the
 * settings screen's Pack Tools (preview, then confirm).
 */
class EditorSettingsImportTest {
    private static final String MANIFEST = "{\"world\": \"elsewhere\"}";
    private static final String MANUAL = "{\"automatic_synthesis\": false}";

    @Test
    void settingsFileKeysMissingTakeTheirDefaultsAndAnUnreadableFileLeavesAllDefaults(@TempDir Path dir) throws IOException {
        Path file = Files.createDirectories(dir.resolve("world/talent_editor")).resolve("settings.json");
        // Global with a capital G still maps to GLOBAL; automatic_synthesis and the message
        // audience are absent and come out true and PERSONAL.
        Files.writeString(file, "{\"synthesis_sound_audience\": \"Global\", \"sound_overlap_policy\": \"queue\"}");
        Game game = Game.start(dir, true);
        assertEquals(new EditorRuntimeSettings(true, EditorRuntimeSettings.SynthesisSoundAudience.GLOBAL,
                EditorRuntimeSettings.SynthesisMessageAudience.PERSONAL, EditorRuntimeSettings.SoundOverlapPolicy.QUEUE),
                TalentEditorMod.SETTINGS.current());
        game.quit();

        // later isn't a known overlap policy, so the whole file is dropped: even its valid
        // automatic_synthesis false doesn't survive.
        Files.writeString(file, "{\"automatic_synthesis\": false, \"sound_overlap_policy\": \"later\"}");
        game = Game.start(dir, true);
        assertEquals(EditorRuntimeSettings.DEFAULT, TalentEditorMod.SETTINGS.current());
        game.quit();
    }

    @Test
    void importIsRefusedForAnArchiveChangedSinceItsPreviewAndForAZipWithoutManifest(@TempDir Path dir) throws IOException {
        Path changed = zip(dir.resolve("changed.zip"), "manifest.json", MANIFEST, "settings.json", MANUAL);
        Path plain = zip(dir.resolve("plain.zip"), "settings.json", MANUAL);
        Game game = Game.start(dir.resolve("game"), true);
        game.key("F8");
        TestScreens.click(game, "Settings");
        TestScreens.click(game, "Pack Tools");

        // Previewed, then changed on disk before the import is confirmed: the token's sha256 no longer matches.
        preview(game, changed);
        // Rewriting the same path with an extra entry changes the archive's bytes after the
        // preview was taken.
        zip(changed, "manifest.json", MANIFEST, "settings.json", MANUAL, "datapack/pack.mcmeta", "{}");
        String refused = TestScreens.click(game, "Import");
        assertTrue(refused.contains("  | Failed: Archive changed since its preview"), refused);

        // A zip without manifest.json is not previewed.
        TestScreens.type(game, "Import Path", plain.toString());
        refused = TestScreens.clickExact(game, "Import");
        assertTrue(refused.contains("screen: EditorSettingsScreen") && refused.contains("  | Failed: Not a talent editor archive"), refused);

        // Both archives carry automatic_synthesis false, so it still being on, with no settings
        // file written, shows neither import was applied.
        assertTrue(TalentEditorMod.SETTINGS.automaticSynthesis());
        assertFalse(Files.exists(dir.resolve("game/world/talent_editor/settings.json")));
        game.quit();
    }

    private static void preview(Game game, Path archive) {
        TestScreens.type(game, "Import Path", archive.toString());
        String preview = TestScreens.clickExact(game, "Import");
        assertTrue(preview.contains("screen: EditorImportPreviewScreen"), preview);
    }

    /**
     * Arguments alternate entry name and text, written as UTF-8; Files.newOutputStream truncates
     * an existing file, which lets the changed archive be rewritten in place.
     */
    private static Path zip(Path archive, String... namesAndTexts) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (int index = 0; index < namesAndTexts.length; index += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[index]));
                zip.write(namesAndTexts[index + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return archive;
    }
}

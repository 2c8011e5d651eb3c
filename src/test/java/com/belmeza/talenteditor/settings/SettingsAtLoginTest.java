/*
 * Writes a world settings file turning automatic synthesis off, starts the game, and checks that
 * the book command lists a Synthesize button and that the settings screen reads Manual.
 */
package com.belmeza.talenteditor.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TestScreens;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world's editor settings reach the player's client at login, before any editor is opened. */
class SettingsAtLoginTest {
    @Test
    void joiningPlayerSeesTheWorldsSettings(@TempDir Path dir) throws IOException {
        Path settings = dir.resolve("world/talent_editor/settings.json");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "{\"automatic_synthesis\": false}");
        Game game = Game.start(dir, true);
        String book = game.command("/talent_editor book");
        // The book is requested before any editor screen has opened, so the setting has to reach
        // the client at login.
        assertTrue(book.contains("[1] Button \"Synthesize\""), book);
        game.command("/talent_editor open");
        String settingsScreen = TestScreens.click(game, "Settings");
        assertTrue(settingsScreen.contains("\"Synthesis: Manual\""), settingsScreen);
        game.quit();
    }
}

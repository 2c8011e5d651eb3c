/*
 * Starts a game on a temporary directory holding one map pack and checks, through command output
 * alone, three things: definitions load at start, a talent file added afterwards is picked up by
 * /reload and can be granted, and a reload whose changed file names an undefined rarity keeps
 * every previously loaded definition.
 */
package com.belmeza.talenteditor.reload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TestPacks;
import java.nio.file.Path;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading and reloading definitions: a map maker's pack in world/datapacks, loaded at start and by /reload. */
class DefinitionReloadTest {
    private static final String RARITY = "mymap/talent_editor/rarities/common.json";
    private static final String SWIFT = "mymap/talent_editor/talents/swift.json";
    private static final String STURDY = "mymap/talent_editor/talents/sturdy.json";

    @Test
    void packLoadsAtStartAndOnReloadAndAnInvalidChangeKeepsTheOldDefinitions(@TempDir Path dir) {
        // The arguments after the pack name come in pairs of path and JSON text; the talent names
        // mymap:common, the rarity written in the same call.
        TestPacks.write(dir, "mymap", RARITY, "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}",
                SWIFT, "{\"schema\": 2, \"text\": {\"name\": \"Swift\"}, \"rarity\": \"mymap:common\"}");
        Game game = Game.start(dir, true);
        assertTrue(game.command("/talent_editor status").contains("rarities=1 pools=0 talents=1"));

        TestPacks.write(dir, "mymap", STURDY, "{\"schema\": 2, \"text\": {\"name\": \"Sturdy\"}, \"rarity\": \"mymap:common\"}");
        assertTrue(game.command("/reload").contains("Reloading!"));
        String reloaded = game.command("/talent_editor status");
        assertTrue(reloaded.contains("talents=2"), reloaded);
        assertTrue(game.command("/talent_editor grant Dev mymap:sturdy").contains("You gained the talent Sturdy"));

        // Same path as before, now pointing at mymap:rare, which no file defines, so this reload
        // is expected to fail.
        TestPacks.write(dir, "mymap", STURDY, "{\"schema\": 2, \"text\": {\"name\": \"Tough\"}, \"rarity\": \"mymap:rare\"}");
        game.command("/reload");
        // Comparing the whole status text, not only the talent count, shows the failed reload
        // changed nothing.
        assertEquals(reloaded, game.command("/talent_editor status"));
        assertTrue(game.command("/talent_editor validate").contains("mymap:rare"));
        // The granted talent still shows its old name, Sturdy, not Tough.
        assertTrue(game.command("/talent_editor inspect Dev").contains("mymap:sturdy — Sturdy"));
        game.quit();
    }
}

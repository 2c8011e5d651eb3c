/*
 * Grants a talent, sets 3 draw tokens and sets a kills counter to 7 by command, then quits. It
 * starts a new game on the same folder and checks all three through assertKept. It then kills the
 * player, respawns and checks the same three values again.
 */
package com.belmeza.talenteditor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TestPacks;
import java.nio.file.Path;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player data is kept: the talent data saved in the world at quit, loaded at the next start, copied on respawn. */
class PlayerDataKeptTest {
    @Test
    void talentsTokensAndCountersSurviveQuitStartAndRespawn(@TempDir Path dir) {
        TestPacks.write(dir, "mymap",
                "mymap/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}",
                "mymap/talent_editor/talents/swift.json", "{\"schema\": 2, \"text\": {\"name\": \"Swift\"}, \"rarity\": \"mymap:common\"}",
                "mymap/talent_editor/counters/kills.json", "{\"schema\": 2, \"name\": \"Kills\", \"event\": \"kill\"}");
        Game game = Game.start(dir, true);
        game.command("/talent_editor grant Dev mymap:swift");
        game.command("/talent_editor tokens set Dev 3");
        game.command("/talent_editor counters set Dev mymap:kills 7");
        game.quit();

        game = Game.start(dir, true);
        assertKept(game);
        // 100 damage is far above the default 20 health, so the respawn that follows starts from a
        // dead player.
        game.hurt(100.0F);
        assertTrue(game.player().m_21224_());
        game.respawn();
        assertKept(game);
        game.quit();
    }

    private static void assertKept(Game game) {
        // The talent is checked through the inspect command's output, the tokens through
        // PlayerTalents and the counter through the counters get command.
        assertTrue(game.command("/talent_editor inspect Dev").contains("mymap:swift — Swift"));
        assertEquals(3, PlayerTalents.drawTokens(game.player()));
        assertTrue(game.command("/talent_editor counters get Dev mymap:kills").contains("is 7"));
    }
}

/*
 * Walks one operator player through the talent book using only its key and its buttons. The player
 * draws Swift from the one-choice default pool, spending the free refresh before confirming. The
 * player then synthesizes Fleet, which consumes Swift. The pack, the editor settings file and the
 * starting tokens are all written or set before the book opens. The test checks each step through
 * the rendered screen text, the chat lines and the stored player state.
 */
package com.belmeza.talenteditor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.TestScreens;
import com.belmeza.talenteditor.player.PlayerTalents;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The talent book, a draw (open, refresh, select) and a synthesis, from the book's key and buttons. */
class BookDrawSynthesisTest {
    @Test
    void drawAndSynthesisFromTheBookButtons(@TempDir Path dir) throws IOException {
        // Swift is the only talent offered by the default pool, so every offer is Swift. Fleet is
        // never offered and can only be reached by synthesis, which consumes Swift. The pool file
        // lives under the talent_editor namespace, while the rarity and talents live under mymap.
        TestPacks.write(dir, "mymap",
                "mymap/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}",
                "talent_editor/talent_editor/pools/default.json",
                "{\"schema\": 2, \"name\": \"Default\", \"choices\": 1, \"refreshes\": 1, \"rarityWeights\": {\"mymap:common\": 1}}",
                "mymap/talent_editor/talents/swift.json", "{\"schema\": 2, \"text\": {\"name\": \"Swift\"}, \"rarity\": \"mymap:common\","
                        + " \"offer\": {\"enabled\": true, \"pools\": [\"talent_editor:default\"]}}",
                "mymap/talent_editor/talents/fleet.json", "{\"schema\": 2, \"text\": {\"name\": \"Fleet\"}, \"rarity\": \"mymap:common\","
                        + " \"synthesis\": {\"enabled\": true, \"consumeTalents\": [\"mymap:swift\"]}}");
        // The map's editor settings turn automatic synthesis off; the client learns them at login.
        Path settings = dir.resolve("world/talent_editor/settings.json");
        // The settings file must exist before Game.start below, since the client reads it at
        // login.
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "{\"automatic_synthesis\": false}");
        // The true flag starts the player as an operator. CommandJobsTest shows that a false start
        // refuses every /talent_editor command, including the tokens command used next.
        Game game = Game.start(dir, true);
        game.command("/talent_editor tokens set Dev 2");

        // The book already counts one synthesizable talent, Fleet. Its Synthesize button is
        // inactive because Swift, its cost, is not owned yet.
        String book = game.key("J");
        assertTrue(book.startsWith("screen: TalentBookScreen \"Talent Book\""), book);
        assertTrue(book.contains("[0] Button \"Synthesis (1)\"\n  [1] Button \"Synthesize\" (inactive)\n  [2] Button \"Draw\"\n"), book);
        // Opening the draw spends nothing: the screen still shows 2 tokens and the pool's 1
        // refresh.
        String draw = TestScreens.click(game, "Draw");
        assertTrue(draw.contains("screen: TalentDrawScreen \"Draw a Talent\"") && draw.contains("  | Tokens: 2 · Refreshes: 1\n")
                && draw.contains("  | Swift\n"), draw);
        // The free refresh brings refreshes from 1 to 0 and leaves tokens at 2. The button's label
        // then switches to a token price.
        String refreshed = TestScreens.click(game, "Refresh (1 left)");
        assertTrue(refreshed.contains("[0] Button \"Refresh (2 tokens)\"") && refreshed.contains("  | Tokens: 2 · Refreshes: 0\n"), refreshed);
        // The one offer's card fills the band between y 63 and 201.
        assertTrue(game.click(100, 100).contains("[1] Button \"Confirm\"\n"));
        // Confirm appears only after the click on the card above has selected the offer.
        String acquired = TestScreens.click(game, "Confirm");
        assertTrue(acquired.startsWith("chat: Talent acquired: Swift\n"), acquired);
        assertTrue(acquired.contains("screen: TalentBookScreen") && acquired.contains("  | 1 talent(s)\n")
                && acquired.contains("  | Swift\n"), acquired);
        // The two tokens set earlier, minus the one spent on the confirmed draw, leave 1.
        assertEquals(1, PlayerTalents.drawTokens(game.player()));

        // With Swift owned, the cost line reads 1/1 and Synthesize becomes active.
        String ready = TestScreens.click(game, "Synthesis (1)");
        assertTrue(ready.contains("[1] Button \"Synthesize\"\n") && ready.contains("  | Costs\n  | Talent · Swift  1/1"), ready);
        // Because automatic synthesis is off, Fleet is acquired only by this click.
        String synthesized = TestScreens.click(game, "Synthesize");
        assertTrue(synthesized.startsWith("chat: Talent acquired: Fleet\n"), synthesized);
        assertTrue(synthesized.contains("chat: Synthesized Fleet\n"), synthesized);
        // Only Fleet is left: the synthesis removed Swift from the owned set.
        assertEquals(Set.of(new ResourceLocation("mymap:fleet")), PlayerTalents.owned(game.player()));
        game.quit();
    }
}

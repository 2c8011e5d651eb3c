/*
 * Drives a started game through the editor's home screen and its lists, checking the text dump
 * each command, click or key press returns. Each test calls start to write one pack and launch a
 * game, opens the editor with the command, and finishes with quit. The first test filters the
 * talent list by search and by status, then visits every list from home and returns with Escape.
 * The second loads one definition of each kind by clicking a row, and the third reaches the
 * particle, cinematic and layout previews. Clicks use fixed coordinates, so they rely on the row
 * positions given at the constants.
 */
package com.belmeza.talenteditor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.TestScreens;

import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.launcher.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Browsing the editor: an operator opens the editor with /talent_editor open on a map maker's pack holding one
 * definition of each kind, browses its lists, loads each definition into its edit screen (request and definition
 * packets), and opens the previews from where the editor offers them.
 */
class EditorBrowseTest {
    /** Rows of the lists: the home talent list starts at y 137, the others at 83, 28 high (Sturdy sorts before Swift). */
    private static final int SWIFT_ROW = 170;
    /**
     * Each value lands inside a row: with rows 28 high, Swift is the home list's second row (165
     * to 193), so 170 hits it, and the other lists' first row runs from 83 to 111, so 95 hits it.
     */
    private static final int FIRST_ROW = 95;

    /**
     * The arguments after the pack name alternate a path in the pack and its JSON text. Two
     * talents give the home list something to filter: Sturdy sets enabled to false. Swift's cues
     * at ticks 5 and 10 and its onRemove burst of four hearts are what the preview test reads
     * back.
     */
    private static Game start(Path dir) {
        TestPacks.write(dir, "mymap",
                "mymap/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}",
                "mymap/talent_editor/pools/starter.json", "{\"schema\": 2, \"name\": \"Starter\", \"rarityWeights\": {\"mymap:common\": 10}}",
                "mymap/talent_editor/talents/swift.json", "{\"schema\": 2, \"text\": {\"name\": \"Swift\"}, \"rarity\": \"mymap:common\","
                        + " \"icon\": \"mymap:textures/swift.png\","
                        + " \"onAcquire\": [{\"type\": \"spawn_particles\", \"particle\": \"minecraft:flame\", \"atTick\": 5},"
                        + " {\"type\": \"show_message\", \"text\": \"Swift!\", \"atTick\": 10}],"
                        + " \"onRemove\": [{\"type\": \"spawn_particles\", \"particle\": \"minecraft:heart\", \"count\": 4}]}",
                "mymap/talent_editor/talents/sturdy.json", "{\"schema\": 2, \"enabled\": false, \"text\": {\"name\": \"Sturdy\"}, \"rarity\": \"mymap:common\"}",
                "mymap/talent_editor/counters/kills.json", "{\"schema\": 2, \"name\": \"Zombie kills\", \"event\": \"kill\", \"entityTypes\": [\"minecraft:zombie\"]}",
                "mymap/talent_editor/layouts/book.json", "{\"schema\": 2, \"priority\": 10, \"columns\": 3, \"rows\": 2}",
                "mymap/talent_editor/items/lucky_coin.json", "{\"schema\": 2, \"name\": \"Lucky Coin\"}");
        // The lists' remembered search and filters are static, kept across the games of one test JVM; a client starts without.
        EditorListMemory.clear();
        return Game.start(dir, true);
    }

    /**
     * Checks that each expected text is a substring of the dump, in any order, and fails on the
     * first one missing with a message holding the whole dump; given no texts it passes.
     */
    private static void assertShows(String seen, String... texts) {
        for (String text : texts) {
            assertTrue(seen.contains(text), () -> "\"" + text + "\" not in:\n" + seen);
        }
    }

    @Test
    void homeAndEachListShowThePacksEntries(@TempDir Path dir) {
        Game game = start(dir);
        // Talents (2 of 2) reads as entries shown over entries in the pack, which is how the
        // filters below are checked.
        String home = game.command("/talent_editor open");
        assertShows(home, "screen: EditorHomeScreen", "Talents (2 of 2)", "mymap:swift", "mymap:sturdy");

        // Only mymap:swift contains "swi", so the count drops to 1 of 2 and Sturdy must be gone
        // from the dump.
        String searched = TestScreens.type(game, "Search", "swi");
        assertShows(searched, "Talents (1 of 2)", "mymap:swift");
        assertFalse(searched.contains("mymap:sturdy"), searched);
        // Ctrl+A and Backspace empty the search again.
        TestScreens.type(game, "Search", "");
        assertShows(game.key("BACKSPACE"), "Talents (2 of 2)");
        // The All button opens the status popup; two Down presses and Enter pick the entry two
        // rows below, which leaves only Sturdy, the talent whose file sets enabled to false.
        TestScreens.click(game, "All");
        game.key("DOWN");
        game.key("DOWN");
        String disabled = game.key("ENTER");
        assertShows(disabled, "Talents (1 of 2)", "mymap:sturdy");
        assertFalse(disabled.contains("mymap:swift"), disabled);
        // Back to all talents, so the list the editor remembers is as it was.
        TestScreens.click(game, "Disabled");
        // Two Up presses undo the two Down presses above, landing back on All.
        game.key("UP");
        game.key("UP");
        assertShows(game.key("ENTER"), "Talents (2 of 2)");

        // Each row holds the home button to click, the screen class expected in the dump, then
        // texts that screen must show; the Layouts row expects 3×2 from the book's 3 columns and 2
        // rows.
        List<List<String>> lists = List.of(
                List.of("Rarities", "RarityListScreen", "Common", "mymap:common"),
                List.of("Pools", "PoolListScreen", "Starter", "mymap:starter"),
                List.of("Counters", "CounterListScreen", "Zombie kills", "mymap:kills"),
                List.of("Layouts", "LayoutListScreen", "mymap:book", "3×2"),
                List.of("Items", "ConfiguredItemListScreen", "Lucky Coin", "mymap:lucky_coin"),
                List.of("Talent Tree", "TalentTreeScreen", "mymap:swift", "mymap:sturdy"),
                List.of("History", "TransactionHistoryScreen", "0 change(s)", "No changes yet"),
                List.of("Resources", "ClientResourceImportScreen", "Server: 0 of 1 resources found, 1 missing"),
                List.of("Settings", "EditorSettingsScreen", "Synthesis: Automatic", "Synthesis Sound: Only Me"));
        // Escape must return to the home screen after every list, so a list that opened somewhere
        // else fails here before the next button is clicked.
        for (List<String> list : lists) {
            assertShows(TestScreens.click(game, list.get(0)), list.subList(1, list.size()).toArray(String[]::new));
            assertShows(game.key("ESCAPE"), "screen: EditorHomeScreen");
        }

        // Common is the only rarity, and both talents and the Starter pool name mymap:common,
        // which gives the three references listed.
        TestScreens.click(game, "Rarities");
        game.click(100, FIRST_ROW);
        TestScreens.click(game, "References (3)");
        assertShows(game.key("ENTER"), "screen: DefinitionReferenceScreen", "3 of 3 references",
                "Talent mymap:swift", "Talent mymap:sturdy", "Pool mymap:starter");
        game.quit();
    }

    @Test
    void eachListLoadsItsDefinitionIntoItsEditScreen(@TempDir Path dir) {
        Game game = start(dir);
        game.command("/talent_editor open");
        // Clicking the row sends the request packet, and the edit screen shows the fields only
        // once the definition packet has filled them.
        assertShows(game.click(100, SWIFT_ROW), "screen: TalentEditScreen \"Edit Talent\"", "ID\" = \"mymap:swift\"",
                "Name\" = \"Swift\"", "Details", "2 setting(s)");
        // Each row holds the list to open, the edit screen expected, then field values taken from
        // the pack's files, such as the layout's priority 10.
        List<List<String>> kinds = List.of(
                List.of("Rarities", "RarityEditScreen", "= \"mymap:common\"", "= \"Common\"", "= \"#B0B0B0\""),
                List.of("Pools", "PoolEditScreen", "= \"mymap:starter\"", "= \"Starter\"", "= \"mymap:common=10\""),
                List.of("Counters", "CounterEditScreen", "= \"mymap:kills\"", "= \"Zombie kills\"", "Event: Kill"),
                List.of("Layouts", "LayoutEditScreen", "= \"mymap:book\"", "= \"10\"", "Enabled"),
                List.of("Items", "ConfiguredItemEditScreen", "= \"mymap:lucky_coin\"", "= \"Lucky Coin\"", "Enabled"));
        for (List<String> kind : kinds) {
            // The command reopens home on every pass instead of going back, so each kind starts
            // from the same screen.
            game.command("/talent_editor open");
            TestScreens.click(game, kind.get(0));
            assertShows(game.click(100, FIRST_ROW), kind.subList(1, kind.size()).toArray(String[]::new));
        }
        game.quit();
    }

    @Test
    void previewsOpenFromTheEditorAndDraw(@TempDir Path dir) {
        Game game = start(dir);
        game.command("/talent_editor open");
        game.click(100, SWIFT_ROW);
        // The talent's overview list (rows 30 high, 15 a wheel step) scrolled 16 rows down: its On Remove row is at y 142.
        game.scroll(213, 150, -32);
        // A scroll of -32 at 15 pixels a step is 480 pixels, which is 16 rows of 30, and y 150
        // falls inside the On Remove row spanning 142 to 172.
        game.click(100, 150);
        // Only the onRemove entry of four hearts is listed, as a burst.
        assertShows(TestScreens.click(game, "Preview All Particles"), "screen: TalentParticlePreviewScreen",
                "minecraft:heart × 4, Burst", "particle: minecraft:heart");
        // renderFrame returns the drawn frame as lines of text at 200 by 120, joined here so that
        // one substring check covers the frame.
        assertShows(String.join("\n", game.client().renderFrame(200, 120)), "Particle Preview");
        game.key("ESCAPE");
        // Back on the overview (its scroll kept), 14 rows up: its Presentation row is at y 142.
        assertShows(TestScreens.click(game, "Back"), "screen: TalentEditScreen");
        // Scrolling back by 28 steps is 420 pixels, 14 rows of 30.
        game.scroll(213, 150, 28);
        game.click(100, 150);
        assertShows(TestScreens.click(game, "Full Preview"), "screen: TalentCinematicPreviewScreen", "2 cue(s)");
        // Twenty ticks take the preview to tick 21 of 240, past the message cue at tick 10, so
        // Swift! is on screen.
        assertShows(game.tick(20), "Tick 21/240", "Swift!");
        assertShows(String.join("\n", game.client().renderFrame(200, 120)), "Presentation Preview", "Swift!");

        game.command("/talent_editor open");
        TestScreens.click(game, "Layouts");
        game.click(100, FIRST_ROW);
        // The book layout has 3 columns and 2 rows, which matches the 6 talents the canvas shows.
        assertShows(TestScreens.click(game, "Edit Book Screen"), "screen: UiCanvasEditorScreen", "6 talent(s)");
        TestScreens.click(game, "Preview");
        // The Preview popup's first entry puts the canvas itself into preview mode; the second
        // pass picks the entry below it, which opens a separate preview screen instead.
        assertShows(game.key("ENTER"), "Preview mode", "6 talent(s)", "Page 1/3");
        assertShows(String.join("\n", game.client().renderFrame(200, 120)), "Preview mode");
        TestScreens.click(game, "Edit");
        TestScreens.click(game, "Preview");
        game.key("DOWN");
        assertShows(game.key("ENTER"), "screen: UiLayoutPreviewScreen", "Talent Book", "6 talent(s)", "Page 1/3");
        assertShows(String.join("\n", game.client().renderFrame(200, 120)), "Talent Book");
        // Escape from that separate preview returns to the canvas editor, not to the layout list.
        assertShows(game.key("ESCAPE"), "screen: UiCanvasEditorScreen");
        game.quit();
    }
}

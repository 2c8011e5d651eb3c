/*
 * Drives every /talent_editor subcommand from chat and compares the exact answer text, or a regex
 * where the answer holds run-dependent numbers. The first test runs the commands in a fixed order,
 * and later steps rely on the state left by earlier ones. Swift is granted, synthesized away into
 * Fleet, revoked, and granted again so that its interact trigger and the book can see it. The
 * second test checks that an unknown talent id is refused for an operator. It then restarts the
 * same map as a non-operator and checks that every command is refused with one line and changes
 * nothing.
 */
package com.belmeza.talenteditor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.TestScreens;
import com.belmeza.talenteditor.player.PlayerTalents;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every /talent_editor command, as the player types them and reads the answers. */
class CommandJobsTest {
    /**
     * The pack holds one definition of each kind the status line counts: one rarity, one pool, two
     * talents, one counter and one item. Swift also carries the greet trigger that the trace steps
     * fire by interacting with a pig.
     */
    private static final String[] PACK = {
            "mymap/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}",
            "talent_editor/talent_editor/pools/default.json",
            "{\"schema\": 2, \"name\": \"Default\", \"choices\": 1, \"rarityWeights\": {\"mymap:common\": 1}}",
            "mymap/talent_editor/talents/swift.json", "{\"schema\": 2, \"text\": {\"name\": \"Swift\"}, \"rarity\": \"mymap:common\","
                    + " \"offer\": {\"enabled\": true, \"pools\": [\"talent_editor:default\"]}, \"triggers\": [{\"id\": \"greet\","
                    + " \"event\": \"talent_editor:interact_entity\", \"actions\": [{\"type\": \"talent_editor:show_message\", \"text\": \"Hi\"}]}]}",
            "mymap/talent_editor/talents/fleet.json", "{\"schema\": 2, \"text\": {\"name\": \"Fleet\"}, \"rarity\": \"mymap:common\","
                    + " \"synthesis\": {\"enabled\": true, \"consumeTalents\": [\"mymap:swift\"]}}",
            "mymap/talent_editor/counters/kills.json", "{\"schema\": 2, \"name\": \"Kills\", \"event\": \"kill\"}",
            "mymap/talent_editor/items/charm.json", "{\"schema\": 2, \"name\": \"Charm\", \"glint\": true}"};

    @Test
    void operatorCommandsShowTheirResults(@TempDir Path dir) {
        TestPacks.write(dir, "mymap", PACK);
        Game game = Game.start(dir, true);
        // Dev is the test player, so each targeted command reports 1 player.
        assertEquals("chat: Added 2 draw token(s) for 1 player(s)", game.command("/talent_editor tokens add Dev 2"));
        // Setting overrides the 2 just added, which leaves exactly 1 token.
        assertEquals("chat: Set draw tokens to 1 for 1 player(s)", game.command("/talent_editor tokens set Dev 1"));
        assertEquals(1, PlayerTalents.drawTokens(game.player()));
        // The pool sets no refreshes, yet the screen shows Refreshes: 1.
        String draw = game.command("/talent_editor draw");
        assertTrue(draw.startsWith("screen: TalentDrawScreen \"Draw a Talent\""), draw);
        assertTrue(draw.contains("  | Tokens: 1 · Refreshes: 1\n") && draw.contains("  | Swift\n"), draw);
        // Cancelling only plays the click sound. No talent is granted and no chat line appears.
        assertEquals("sound: minecraft:ui.button.click", TestScreens.click(game, "Cancel"));
        assertEquals("chat: Talent acquired: Swift\nchat: You gained the talent Swift\nchat: Granted mymap:swift to 1 player(s)",
                game.command("/talent_editor grant Dev mymap:swift"));
        // Synthesizing Fleet consumes the Swift granted just above, so inspect then lists Fleet
        // alone.
        assertEquals("chat: Talent acquired: Fleet\ntitle_times: 10 70 20\nsubtitle: Fleet\ntitle: Synthesis complete\n"
                + "chat: Synthesized mymap:fleet", game.command("/talent_editor synthesize mymap:fleet"));
        assertEquals("chat: Dev owns 1 talent(s):\nchat: - mymap:fleet — Fleet", game.command("/talent_editor inspect Dev"));
        assertEquals("chat: You lost the talent mymap:fleet\nchat: Revoked mymap:fleet from 1 player(s)",
                game.command("/talent_editor revoke Dev mymap:fleet"));
        // Swift is granted again, because the trace steps need its greet trigger and the book
        // check at the end expects it.
        game.command("/talent_editor grant Dev mymap:swift");

        // The add of -2 takes 7 down to 5, which the get step reads back. Reset then brings the
        // counter to 0.
        assertEquals("chat: Set counter mymap:kills to 7 for 1 player(s)", game.command("/talent_editor counters set Dev mymap:kills 7"));
        assertEquals("chat: Added -2 to counter mymap:kills for 1 player(s)", game.command("/talent_editor counters add Dev mymap:kills -2"));
        assertEquals("chat: Dev: counter mymap:kills is 5", game.command("/talent_editor counters get Dev mymap:kills"));
        assertEquals("chat: Reset counter mymap:kills for 1 player(s)", game.command("/talent_editor counters reset Dev mymap:kills"));
        assertEquals(0L, PlayerTalents.counter(game.player(), new ResourceLocation("mymap:kills")));

        // The filter cha matches only the Charm item. The second line reports the match count and
        // the listing cap of 40.
        assertEquals("chat: [active] mymap:charm — Charm model=0 glint=true attributes=0 use=false loot=0\n"
                + "chat: Matched 1 configured item(s); showing at most 40", game.command("/talent_editor items list cha"));
        assertEquals("chat: Gave 2 × mymap:charm to 1 player(s)", game.command("/talent_editor items give Dev mymap:charm 2"));
        // These two lines expect the name Charm and the count 2 that the give command above
        // produced.
        assertEquals("Charm", game.player().m_150109_().m_8020_(0).m_41786_().getString());
        assertEquals(2, game.player().m_150109_().m_8020_(0).m_41613_());

        // Run-dependent numbers are matched as digits, and the hash as 12 hex digits. The
        // definition counts follow PACK.
        assertMatches(game.command("/talent_editor status"), "chat: Talent Editor revision=\\d+ hash=[0-9a-f]{12} rarities=1 pools=1"
                + " talents=2 counters=1 layouts=0 items=1 lootTables=0 lootPatterns=0 lootRules=0 activeLayout=talent_editor:default"
                + " activeAttributes=0 effectImmunities=0 events=1 triggerCalls=\\d+ matched=\\d+ actions=\\d+ cooldownSkips=\\d+"
                + " chanceMisses=\\d+ limitSkips=\\d+ reentrantSkips=\\d+ trace=o(n|ff)\\(\\d+/256, overwritten=\\d+\\)");
        // The pack ships no textures or sounds, so every total is 0, and the single connected
        // client is Dev.
        assertMatches(game.command("/talent_editor resources"), "chat: Client resources revision=\\d+ hash=[0-9a-f]{12} total=0"
                + " textures=0 sounds=0 truncated=false clients=1\nchat: - Dev state=ready available=0/0 missing=0 unexpected=0 hashed=0\n"
                + "chat: Texture hash mismatches across current client reports=0");

        assertEquals("chat: Trigger trace enabled.", game.command("/talent_editor trace on"));
        // The trace is cleared before the interaction, so the interaction becomes trace entry #1.
        assertEquals("chat: Trigger trace cleared.", game.command("/talent_editor trace clear"));
        // The pig interaction fires Swift's greet trigger, whose show_message action prints Hi.
        assertEquals("chat: Hi", game.interact("minecraft:pig"));
        assertMatches(game.command("/talent_editor trace show"), "chat: #1 tick=\\d+ player=Dev event=talent_editor:interact_entity"
                + " talent=mymap:swift#greet result=activated chance=1.000000 actions=1/1 steps=p0:show_message=ok");
        // With no argument, trace reports its state: the one retained entry out of the 256-entry
        // buffer.
        assertEquals("chat: Trigger trace enabled; retained=1/256 overwritten=0", game.command("/talent_editor trace"));
        assertEquals("chat: Trigger trace disabled.", game.command("/talent_editor trace off"));

        assertEquals("chat: Talent definitions are valid.", game.command("/talent_editor validate"));
        assertEquals("chat: minecraft:generic.max_health default=20.0 range=1.0..1024.0 sync=true attached=true"
                + " description=attribute.name.generic.max_health\nchat: Matched 1 attribute(s); showing at most 40",
                game.command("/talent_editor catalog attributes max_health"));

        // The two that open a screen: the book and the editor.
        String book = game.command("/talent_editor book");
        assertTrue(book.startsWith("screen: TalentBookScreen \"Talent Book\""), book);
        assertTrue(book.contains("  | 1 talent(s)\n") && book.contains("  | Swift\n"), book);
        assertTrue(game.command("/talent_editor open").startsWith("screen: EditorHomeScreen \"Talent Editor\""));
        game.quit();
    }

    /**
     * String.matches must match the whole answer, so any extra or missing text fails the test.
     */
    private static void assertMatches(String actual, String regex) {
        assertTrue(actual.matches(regex), actual);
    }

    /**
     * An operator start first shows the unknown-talent refusal. The map is then reopened without
     * operator rights.
     */
    @Test
    void unknownTalentAndNonOperatorAreRefused(@TempDir Path dir) {
        TestPacks.write(dir, "mymap", PACK);
        Game game = Game.start(dir, true);
        assertEquals("chat: Unknown talent mymap:nope", game.command("/talent_editor grant Dev mymap:nope"));
        game.quit();

        // The same directory and pack are reused, so only the operator flag differs.
        game = Game.start(dir, false);
        for (String line : List.of("open", "grant Dev mymap:swift", "revoke Dev mymap:swift", "inspect Dev", "tokens add Dev 1",
                "counters set Dev mymap:kills 1", "items give Dev mymap:charm", "status", "resources", "trace on", "validate",
                "catalog attributes")) {
            String seen = game.command("/talent_editor " + line);
            // Each refusal must be a single line, with no result lines after it.
            assertTrue(seen.startsWith("chat: Incorrect argument for command") && !seen.contains("\n"), line + ": " + seen);
        }
        // Nothing was granted in either start, so no talents and no tokens mean the refused grant
        // and tokens commands had no effect.
        assertEquals(0, PlayerTalents.owned(game.player()).size());
        assertEquals(0, PlayerTalents.drawTokens(game.player()));
        game.quit();
    }
}

/*
 * Runs a full game on a temporary folder through five item scenarios. Each test writes a datapack
 * with TestPacks.write, starts a Game and acts on it with give, use, tick, equip, loot, attack or
 * interact. It then compares the text those calls return, line for line, with fixed transcripts,
 * and checks item counts, max health or draw tokens. Each test ends with game.quit. Because the
 * assertions depend on the exact wording and order of the transcript lines, any change to message
 * formats on the game side means these strings must change too.
 */
package com.belmeza.talenteditor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.TestScreens;
import com.belmeza.talenteditor.player.PlayerTalents;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.launcher.Game;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Using a talent point and a configured item, an item submission, configured items' modifiers and loot (chests and mobs). */
class ItemJobsTest {
    @Test
    void talentPointAndConfiguredItemAreUsed(@TempDir Path dir) {
        // The tonic has a 40-tick cooldown and consumes one item per use. Its two actions run in
        // the listed order, so the first transcript shows the message line before the effects
        // line.
        TestPacks.write(dir, "mymap", "mymap/talent_editor/items/tonic.json", "{\"schema\": 2, \"name\": \"Tonic\", \"use\": {"
                + "\"cooldownTicks\": 40, \"consumeCount\": 1, \"actions\": [{\"type\": \"talent_editor:show_message\","
                + " \"mode\": \"action_bar\", \"text\": \"Refreshed\"}, {\"type\": \"talent_editor:add_effect\", \"effect\": \"minecraft:speed\"}]}}");
        Game game = Game.start(dir, false);
        game.give("talent_editor:talent_point", 1);
        // One talent point adds one draw token and plays the level-up sound at the position and
        // volume shown. Only one point was given, so the stack from m_21205_ is empty afterwards.
        assertEquals("sound: minecraft:entity.player.levelup (players) at 0.5 1.5 0.5, volume 0.70, pitch 1.20\n"
                + "action_bar: Draw token added (1 total)", game.use());
        assertEquals(1, PlayerTalents.drawTokens(game.player()));
        assertTrue(game.player().m_21205_().m_41619_());

        // With two tonics, the first use leaves a count of 1. The immediate second use falls
        // inside the 40-tick cooldown, so use returns an empty transcript and nothing is consumed.
        game.give("mymap:tonic", 2);
        assertEquals("action_bar: Refreshed\neffects: Speed", game.use());
        assertEquals(1, game.player().m_21205_().m_41613_());
        assertEquals("", game.use());
        assertEquals(1, game.player().m_21205_().m_41613_());
        // After 40 ticks the cooldown has run out, so the last tonic is used and consumed and its
        // stack becomes empty.
        game.tick(40);
        assertEquals("action_bar: Refreshed", game.use());
        assertTrue(game.player().m_21205_().m_41619_());
        game.quit();
    }

    @Test
    void triggerOpensAnItemSubmissionThatTakesTheItems(@TempDir Path dir) {
        // Interacting with any entity opens a submission that asks for 3 emeralds. The
        // item_submitted trigger then fires once Submit is clicked and posts the chat line.
        TestPacks.write(dir, "mymap",
                "mymap/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}",
                "mymap/talent_editor/talents/trader.json", "{\"schema\": 2, \"text\": {\"name\": \"Trader\"},"
                + " \"rarity\": \"mymap:common\", \"triggers\": [{\"event\": \"talent_editor:interact_entity\", \"actions\": [{\"type\":"
                + " \"talent_editor:open_item_submission\", \"item\": \"minecraft:emerald\", \"count\": 3}]}, {\"event\":"
                + " \"talent_editor:item_submitted\", \"actions\": [{\"type\": \"talent_editor:show_message\", \"text\": \"Trade done\"}]}]}");
        Game game = Game.start(dir, true);
        game.command("/talent_editor grant Dev mymap:trader");
        String open = game.interact("minecraft:pig");
        // With no emeralds, the screen shows an inactive Submit button, reports 0 held and counts
        // down from 30 seconds.
        assertTrue(open.startsWith("screen: ItemSubmissionScreen \"Submit Items\" 427x240\n  [0] Button \"Submit\" (inactive)\n"), open);
        assertTrue(open.contains("(you have 0)\n  | Items will be taken\n  | Time left: 30 s"), open);
        // The screen only changes after a tick, so the test ticks once after giving 5 emeralds and
        // then finds Submit active.
        game.give("minecraft:emerald", 5);
        assertTrue(game.tick(1).contains("[0] Button \"Submit\"\n"));
        assertEquals("chat: Trade done\nsound: minecraft:ui.button.click", TestScreens.click(game, "Submit"));
        // Submitting takes exactly the requested count: 5 - 3 = 2 emeralds stay in slot 0 of the
        // container from m_150109_.
        ItemStack left = game.player().m_150109_().m_8020_(0);
        assertEquals(2, left.m_41613_());
        assertEquals(new ResourceLocation("minecraft:emerald"), ForgeRegistries.ITEMS.getKey(left.m_41720_()));
        game.quit();
    }

    @Test
    void configuredModifiersApplyWhenHeldAndWornInACuriosSlot(@TempDir Path dir) {
        // Held in the hand the ring adds 4 max health, and worn it adds 2. Its definition lists
        // only the Curios slot named ring.
        TestPacks.write(dir, "mymap", "mymap/talent_editor/items/ring.json", "{\"schema\": 2, \"name\": \"Ring\", \"curiosSlots\": [\"ring\"],"
                + " \"attributeModifiers\": [{\"attribute\": \"minecraft:generic.max_health\", \"amount\": 4, \"slot\": \"mainhand\"},"
                + " {\"attribute\": \"minecraft:generic.max_health\", \"amount\": 2, \"slot\": \"curios\", \"modifierKey\": \"worn\"}]}");
        Game game = Game.start(dir, false);
        game.give("mymap:ring", 1);
        game.tick(1);
        // 24 = the default 20 plus the hand modifier's 4. The tick before this check gives the
        // modifier time to apply.
        assertEquals(24.0F, game.player().m_21233_());
        // Only the slots the definition lists take it; worn, its hand modifier goes and its Curios one comes.
        assertEquals("cannot equip Ring (talent_editor:configured_item) in belt", game.equip("belt"));
        assertEquals("equipped: Ring (talent_editor:configured_item) in ring", game.equip("ring"));
        game.tick(1);
        assertTrue(game.player().m_21205_().m_41619_());
        // 22 = 20 + 2: the hand's 4 has been removed and the Curios slot's 2 has been added.
        assertEquals(22.0F, game.player().m_21233_());
        game.quit();
    }

    @Test
    void lootTableRollAddsTheConfiguredItem(@TempDir Path dir) {
        // Only the simple_dungeon table gets coins, at least 2 of them. The desert_pyramid roll
        // below has no entry and stays empty.
        TestPacks.write(dir, "mymap", "mymap/talent_editor/items/coin.json", "{\"schema\": 2, \"name\": \"Coin\","
                + " \"loot\": [{\"table\": \"minecraft:chests/simple_dungeon\", \"minCount\": 2}]}");
        Game game = Game.start(dir, false);
        assertEquals("loot: 2 Coin (talent_editor:configured_item)", game.loot("minecraft:chests/simple_dungeon"));
        assertEquals("loot: nothing", game.loot("minecraft:chests/desert_pyramid"));
        game.quit();
    }

    @Test
    void killedMobsDropWhatTheirEntityFiltersAllow(@TempDir Path dir) {
        // Fang has three entries: one on the zombie table filtered to zombies, one on the cow
        // table also filtered to zombies, and one on the skeleton table filtered by tag. Trophy's
        // two entries require the killer to be a player.
        TestPacks.write(dir, "mymap",
                "mymap/talent_editor/items/fang.json", "{\"schema\": 2, \"name\": \"Fang\", \"loot\": ["
                        + "{\"table\": \"minecraft:entities/zombie\", \"entityTypes\": [\"minecraft:zombie\"]},"
                        + " {\"table\": \"minecraft:entities/cow\", \"entityTypes\": [\"minecraft:zombie\"]},"
                        + " {\"table\": \"minecraft:entities/skeleton\", \"entityTags\": [\"minecraft:skeletons\"]}]}",
                "mymap/talent_editor/items/trophy.json", "{\"schema\": 2, \"name\": \"Trophy\", \"loot\": ["
                        + "{\"table\": \"minecraft:entities/cow\", \"entityTarget\": \"killer_entity\", \"entityTypes\": [\"minecraft:player\"]},"
                        + " {\"table\": \"minecraft:chests/simple_dungeon\", \"entityTarget\": \"killer_entity\", \"entityTypes\": [\"minecraft:player\"]}]}");
        Game game = Game.start(dir, false);
        // The killed mob's type, or one of its tags, for this entity; the player for the killer; no killer at a chest.
        assertEquals("target: minecraft:zombie died\nloot: 1 Fang (talent_editor:configured_item)", game.attack("minecraft:zombie", 100.0F));
        assertEquals("target: minecraft:skeleton died\nloot: 1 Fang (talent_editor:configured_item)", game.attack("minecraft:skeleton", 100.0F));
        // The cow table's Fang entry asks for a zombie, so it never matches a cow. Only Trophy
        // drops, matched on the player who made the kill.
        assertEquals("target: minecraft:cow died\nloot: 1 Trophy (talent_editor:configured_item)", game.attack("minecraft:cow", 100.0F));
        // Rolling a chest involves no killer, so Trophy's simple_dungeon entry cannot match.
        assertEquals("loot: nothing", game.loot("minecraft:chests/simple_dungeon"));
        game.quit();
    }
}

/*
 * Runs a Game on a temp directory of pack files that hold a common rarity plus counter and talent
 * JSON built here. The game is then driven through attacks, damage, respawns, ticks, commands, and
 * a quit followed by a restart on the same directory. Counter values are read through
 * PlayerTalents; a counter absent from the returned map was never raised or was reset. The three
 * tests cover how hits count, when counters reset, and which counters the player state lists.
 */
package com.belmeza.talenteditor.counter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.network.PlayerTalentState;
import com.belmeza.talenteditor.network.PlayerTalentStateFactory;
import com.belmeza.talenteditor.player.PlayerTalents;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Counter rules: amounts, rounding, maximum, filters and cooldown; resets on death, login and by period; the listing. */
class CounterRulesTest {
    private static final String RARITY = "mymap/talent_editor/rarities/common.json";
    private static final String COMMON = "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}";
    private static final String COUNTERS = "mymap/talent_editor/counters/";

    /**
     * more is spliced after the event field, so it must be empty or begin with a comma.
     */
    private static String counter(String event, String more) {
        return "{\"schema\": 2, \"name\": \"Counter\", \"event\": \"" + event + "\"" + more + "}";
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("mymap", path);
    }

    @Test
    void hitsCountByTheirRulesAmountRoundingMaximumFiltersAndCooldown(@TempDir Path dir) {
        // The prefix ends just after the rounding key, so callers append the quoted mode and any
        // further fields.
        String dealt = ", \"amountMode\": \"event_amount\", \"rounding\": ";
        TestPacks.write(dir, "mymap", RARITY, COMMON,
                "mymap/talent_editor/talents/tracker.json", "{\"schema\": 2, \"text\": {\"name\": \"Tracker\"}, \"rarity\": \"mymap:common\"}",
                COUNTERS + "floor.json", counter("damage_dealt", dealt + "\"floor\", \"minimumIncrement\": 1"),
                COUNTERS + "ceil.json", counter("damage_dealt", dealt + "\"ceil\""),
                COUNTERS + "capped.json", counter("damage_dealt", ", \"increment\": 3, \"maximum\": 5"),
                COUNTERS + "zombies.json", counter("damage_dealt", ", \"entityTypes\": [\"minecraft:zombie\"]"),
                COUNTERS + "tracked.json", counter("damage_dealt", ", \"requiredTalents\": [\"mymap:tracker\"]"),
                COUNTERS + "slow.json", counter("damage_dealt", ", \"cooldownTicks\": 20"));
        Game game = Game.start(dir, true);
        // Damage 2.4, 2.6 and 0.4 to a cow within one tick: floor 2 + 2 + 0 raised to the minimum 1; ceil 3 + 3 + 1.
        game.attack("minecraft:cow", 2.4F);
        game.attack("minecraft:cow", 2.6F);
        // All hits so far land within one tick, and capped adds 3 per hit with no amount mode.
        assertEquals(5L, PlayerTalents.counter(game.player(), id("capped"))); // 3 + 3 stops at the maximum
        game.attack("minecraft:cow", 0.4F);
        game.command("/talent_editor grant Dev mymap:tracker");
        // tracked requires the tracker talent, so only the three hits after this grant count,
        // giving 3. zombies never counts because every target is a cow.
        game.attack("minecraft:cow", 1.0F);
        // slow counted only the first hit. All later hits before 20 ticks have passed are ignored,
        // including this one at tick 19, so it reaches 2 only with the hit at tick 20.
        game.tick(19);
        game.attack("minecraft:cow", 1.0F);
        game.tick(1);
        game.attack("minecraft:cow", 1.0F);
        // floor gets 2 + 2 + 1 from the first three hits and then 1 from each of three hits, for
        // 8. ceil gets 3 + 3 + 1 and then 3, for 10.
        assertEquals(Map.of(id("floor"), 8L, id("ceil"), 10L, id("capped"), 5L, id("tracked"), 3L, id("slow"), 2L),
                PlayerTalents.counters(game.player()));
        game.quit();
    }

    @Test
    void countersResetOnDeathOnLoginAndByPeriod(@TempDir Path dir) {
        TestPacks.write(dir, "mymap", RARITY, COMMON,
                COUNTERS + "kept.json", counter("manual", ""),
                COUNTERS + "lives.json", counter("manual", ", \"resetOnDeath\": true"),
                COUNTERS + "session.json", counter("manual", ", \"resetOnLogin\": true"),
                COUNTERS + "minute.json", counter("manual", ", \"resetIntervalTicks\": 40"));
        Game game = Game.start(dir, true);
        for (String counter : List.of("kept", "lives", "session")) {
            game.command("/talent_editor counters set Dev mymap:" + counter + " 5");
        }
        // Damage of 100 kills the player, so lives, which resets on death, is gone after respawn.
        // minute was never set and is absent as well.
        game.hurt(100.0F);
        game.respawn();
        assertEquals(Map.of(id("kept"), 5L, id("session"), 5L), PlayerTalents.counters(game.player()));
        game.quit();

        // Restarting on the same directory keeps stored counters; session resets on login and
        // disappears.
        game = Game.start(dir, true);
        assertEquals(Map.of(id("kept"), 5L), PlayerTalents.counters(game.player()));
        // Periodic resets come on every 40th tick the player has been online.
        game.tick((int) (40 - PlayerTalents.counterLifecycleTicks(game.player()) % 40));
        game.command("/talent_editor counters set Dev mymap:minute 5");
        // 39 ticks after the boundary the counter is still 5, and the very next tick resets it.
        game.tick(39);
        assertEquals(5L, PlayerTalents.counter(game.player(), id("minute")));
        game.tick(1);
        assertEquals(Map.of(id("kept"), 5L), PlayerTalents.counters(game.player()));
        game.quit();
    }

    @Test
    void listingShowsVisibleCountersOnly(@TempDir Path dir) {
        // Only watched is referenced by the key talent's counter_at_least condition, so it is
        // listed while unwatched, which has the same condition_only visibility, is not. hidden
        // stays out even with a value of 3, shown is listed at zero, and gated waits on the key
        // talent.
        TestPacks.write(dir, "mymap", RARITY, COMMON,
                "mymap/talent_editor/talents/key.json", "{\"schema\": 2, \"text\": {\"name\": \"Key\"}, \"rarity\": \"mymap:common\","
                        + " \"triggers\": [{\"event\": \"kill\", \"condition\": {\"type\": \"counter_at_least\", \"counter\": \"mymap:watched\"},"
                        + " \"actions\": [{\"type\": \"show_message\", \"text\": \"Watched\"}]}]}",
                COUNTERS + "shown.json", counter("manual", ""),
                COUNTERS + "hidden.json", counter("manual", ", \"visibility\": \"hidden\""),
                COUNTERS + "watched.json", counter("manual", ", \"visibility\": \"condition_only\""),
                COUNTERS + "unwatched.json", counter("manual", ", \"visibility\": \"condition_only\""),
                COUNTERS + "gated.json", counter("manual", ", \"requiredTalents\": [\"mymap:key\"]"));
        Game game = Game.start(dir, true);
        game.command("/talent_editor counters set Dev mymap:hidden 3");
        // A stored value under an undefined id is still listed.
        PlayerTalents.setCounter(game.player(), id("removed"), 2L); // stored under a counter no longer defined
        assertEquals(List.of("removed", "shown", "watched"), listed(game));
        // A counter that requires a talent is listed once the player has ever owned it.
        game.command("/talent_editor grant Dev mymap:key");
        game.command("/talent_editor revoke Dev mymap:key");
        assertEquals(List.of("gated", "removed", "shown", "watched"), listed(game));
        game.quit();
    }

    /**
     * Builds the player state from the active snapshot and sorts the counter names, so the
     * comparison does not depend on listing order.
     */
    private static List<String> listed(Game game) {
        return PlayerTalentStateFactory.buildForPlayer(TalentEditorMod.SNAPSHOTS.active(), game.player()).counters().stream()
                .map(PlayerTalentState.CounterProgressView::id).map(ResourceLocation::m_135815_).sorted().toList();
    }
}

/*
 * Exercises the shared TalentDrawService through open, refresh and select on a live player,
 * checking the Status in each DrawResult. Pack files are built from fixed common and rare rarities
 * plus the pool and talent helpers, and are written to a temp directory before the game starts.
 * Tokens and ownership are set through chat commands and read back through PlayerTalents, so the
 * token count after each call shows what that call spent. The four tests cover refusals and
 * session rules, the three duplicate policies, pity toward a rare rarity, and queued draw
 * constraints filling offers.
 */
package com.belmeza.talenteditor.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.domain.QueueDrawConstraintAction;
import com.belmeza.talenteditor.draw.DrawResult.Status;
import com.belmeza.talenteditor.player.PlayerTalents;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The statuses and rules a player meets when drawing: refusals, sessions, duplicates, pity and queued constraints. */
class TalentDrawServiceTest {
    /**
     * This is the same service instance the mod uses, so draws here see the game's active snapshot
     * and player data.
     */
    private static final TalentDrawService DRAWS = TalentEditorMod.DRAWS;
    private static final ResourceLocation MAIN = id("mymap:main");

    private static ResourceLocation id(String id) {
        return new ResourceLocation(id);
    }

    /** Pairs of path and text: rarities common (order 0) and rare (order 10), then the given files. */
    private static String[] pack(String[]... files) {
        String[] rarities = {"mymap/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}",
                "mymap/talent_editor/rarities/rare.json", "{\"schema\": 2, \"name\": \"Rare\", \"color\": \"#3050FF\", \"order\": 10}"};
        // Each array holds alternating path and text entries; flattening joins the rarities and
        // every file pair into one argument list.
        return Stream.concat(Stream.<String[]>of(rarities), Arrays.stream(files)).flatMap(Arrays::stream).toArray(String[]::new);
    }

    private static String pool(String name) {
        return "mymap/talent_editor/pools/" + name + ".json";
    }

    /** A talent file: name, rarity, the pools it is offered in (none: not offered) and its offer weight. */
    private static String[] talent(String name, String rarity, String pools, double weight) {
        // The weight is concatenated as a Java double, so 1 becomes 1.0 and 1e-9 becomes 1.0E-9,
        // both valid JSON numbers. An empty pools string omits the offer block, so the talent is
        // not offered anywhere.
        return new String[] {"mymap/talent_editor/talents/" + name + ".json", "{\"schema\": 2, \"text\": {\"name\": \"" + name + "\"},"
                + " \"rarity\": \"mymap:" + rarity + "\"" + (pools.isEmpty() ? "" : ", \"offer\": {\"enabled\": true, \"weight\": "
                + weight + ", \"pools\": [" + pools + "]}") + "}"};
    }

    /**
     * Fails the test unless the status is READY, then returns the open session.
     */
    private static DrawSession session(DrawResult result) {
        assertEquals(Status.READY, result.status());
        return result.session().orElseThrow();
    }

    @Test
    void refusalsAndSessionRules(@TempDir Path dir) {
        TestPacks.write(dir, "mymap", pack(
                new String[] {pool("main"), "{\"schema\": 2, \"name\": \"Main\", \"choices\": 1, \"refreshes\": 0, \"maxOwned\": 2,"
                        + " \"rarityWeights\": {\"mymap:common\": 1}}",
                        pool("off"), "{\"schema\": 2, \"enabled\": false, \"name\": \"Off\", \"rarityWeights\": {\"mymap:common\": 1}}",
                        pool("rares"), "{\"schema\": 2, \"name\": \"Rares\", \"rarityWeights\": {\"mymap:common\": 0, \"mymap:rare\": 1}}"},
                talent("a", "common", "\"mymap:main\", \"mymap:rares\"", 1), talent("b", "common", "\"mymap:main\"", 1),
                talent("c", "common", "\"mymap:main\"", 1)));
        Game game = Game.start(dir, true);
        ServerPlayer player = game.player();

        // The checks show their order: an unknown pool, then a disabled pool, then a missing
        // token, all before eligibility is looked at.
        assertEquals(Status.POOL_NOT_FOUND, DRAWS.open(player, id("mymap:nope")).status());
        assertEquals(Status.POOL_DISABLED, DRAWS.open(player, id("mymap:off")).status());
        assertEquals(Status.NO_DRAW_TOKEN, DRAWS.open(player, MAIN).status());
        game.command("/talent_editor tokens set Dev 1");
        // The rare pool's only offered talent is common, which that pool weighs 0.
        assertEquals(Status.NO_ELIGIBLE_TALENT, DRAWS.open(player, id("mymap:rares")).status());

        DrawSession first = session(DRAWS.open(player, MAIN));
        assertEquals(1, first.offers().size());
        // The main pool allows zero free refreshes, so a refresh is paid, and one token is not
        // enough.
        assertEquals(Status.PAID_REFRESH_REQUIRES_TWO_TOKENS, DRAWS.refresh(player, first.id()).status());
        // Picks a or b, whichever is not the single offer, to try selecting a talent outside the
        // session.
        ResourceLocation notOffered = first.offers().get(0).equals(id("mymap:a")) ? id("mymap:b") : id("mymap:a");
        assertEquals(Status.OFFER_INVALID, DRAWS.select(player, first.id(), notOffered).status());
        // A request for another session expires it and discards the stored one too.
        assertEquals(Status.SESSION_EXPIRED, DRAWS.select(player, UUID.randomUUID(), first.offers().get(0)).status());
        assertEquals(Status.SESSION_EXPIRED, DRAWS.select(player, first.id(), first.offers().get(0)).status());

        DrawSession second = session(DRAWS.open(player, MAIN));
        // Opening again while a session is open returns an equal session rather than a new roll.
        assertEquals(second, session(DRAWS.open(player, MAIN)));
        game.command("/talent_editor tokens set Dev 2");
        // With two tokens the paid refresh succeeds, keeps the session id and leaves one token (2
        // to 1). Selecting then takes the last one (1 to 0).
        DrawResult refreshed = DRAWS.refresh(player, second.id());
        assertEquals(Status.REFRESHED, refreshed.status());
        assertEquals(second.id(), refreshed.session().orElseThrow().id());
        assertEquals(1, PlayerTalents.drawTokens(player));

        ResourceLocation offer = refreshed.session().orElseThrow().offers().get(0);
        DrawResult acquired = DRAWS.select(player, second.id(), offer);
        assertEquals(Status.ACQUIRED, acquired.status());
        assertEquals(offer, acquired.acquired().orElseThrow());
        assertEquals(0, PlayerTalents.drawTokens(player));
        assertTrue(PlayerTalents.owned(player).contains(offer));

        // Granting the other of a and b brings ownership to the pool's maxOwned of 2, so the next
        // open is refused even though a token is held.
        game.command("/talent_editor grant Dev " + (offer.equals(id("mymap:a")) ? "mymap:b" : "mymap:a"));
        game.command("/talent_editor tokens set Dev 1");
        assertEquals(Status.OWNED_LIMIT_REACHED, DRAWS.open(player, MAIN).status());
        game.quit();
    }

    @Test
    void duplicatePoliciesExcludeRefundOrPayACounter(@TempDir Path dir) {
        // a is offered in all three pools and is owned from the start, so every draw of a is a
        // duplicate; b exists only in the exclude pool.
        String pools = "\"mymap:exclude\", \"mymap:refund\", \"mymap:counter\"";
        TestPacks.write(dir, "mymap", pack(
                new String[] {pool("exclude"), "{\"schema\": 2, \"name\": \"Exclude\", \"choices\": 1, \"rarityWeights\": {\"mymap:common\": 1}}",
                        pool("refund"), "{\"schema\": 2, \"name\": \"Refund\", \"choices\": 1, \"duplicatePolicy\": \"refund_token\","
                                + " \"rarityWeights\": {\"mymap:common\": 1}}",
                        pool("counter"), "{\"schema\": 2, \"name\": \"Counter\", \"choices\": 1, \"duplicatePolicy\": \"add_counter\","
                                + " \"duplicateCounter\": \"mymap:dupes\", \"duplicateCounterAmount\": 5, \"rarityWeights\": {\"mymap:common\": 1}}",
                        "mymap/talent_editor/counters/dupes.json", "{\"schema\": 2, \"name\": \"Duplicates\", \"event\": \"manual\"}"},
                talent("a", "common", pools, 1), talent("b", "common", "\"mymap:exclude\"", 1)));
        Game game = Game.start(dir, true);
        ServerPlayer player = game.player();
        game.command("/talent_editor grant Dev mymap:a");
        game.command("/talent_editor tokens set Dev 1");

        // Excluded: the owned talent is never offered; one owned after the roll is refused at selection.
        DrawSession exclude = session(DRAWS.open(player, id("mymap:exclude")));
        assertEquals(List.of(id("mymap:b")), exclude.offers());
        game.command("/talent_editor grant Dev mymap:b");
        // Since a and b are now both owned, the selection is refused and the exclude pool has
        // nothing left to offer.
        assertEquals(Status.OFFER_INVALID, DRAWS.select(player, exclude.id(), id("mymap:b")).status());
        assertEquals(Status.NO_ELIGIBLE_TALENT, DRAWS.open(player, id("mymap:exclude")).status());

        // Refunded: no token is spent and the session ends.
        DrawSession refund = session(DRAWS.open(player, id("mymap:refund")));
        assertEquals(Status.DUPLICATE_REFUNDED, DRAWS.select(player, refund.id(), id("mymap:a")).status());
        assertEquals(1, PlayerTalents.drawTokens(player));
        // A refund ends the session, so selecting again finds it expired.
        assertEquals(Status.SESSION_EXPIRED, DRAWS.select(player, refund.id(), id("mymap:a")).status());

        // Paid into the counter: the token goes, the counter gains the amount; a full counter keeps token and session.
        ResourceLocation dupes = id("mymap:dupes");
        DrawSession counter = session(DRAWS.open(player, id("mymap:counter")));
        assertEquals(Status.DUPLICATE_COUNTER_GRANTED, DRAWS.select(player, counter.id(), id("mymap:a")).status());
        assertEquals(0, PlayerTalents.drawTokens(player));
        assertEquals(5L, PlayerTalents.counter(player, dupes));
        game.command("/talent_editor tokens set Dev 1");
        // With the counter set this high, adding the duplicate amount is refused as full. The same
        // session answers twice, and the token count stays at 1.
        PlayerTalents.setCounter(player, dupes, 1_000_000_000_000L);
        DrawSession full = session(DRAWS.open(player, id("mymap:counter")));
        assertEquals(Status.DUPLICATE_REWARD_FULL, DRAWS.select(player, full.id(), id("mymap:a")).status());
        assertEquals(Status.DUPLICATE_REWARD_FULL, DRAWS.select(player, full.id(), id("mymap:a")).status());
        assertEquals(1, PlayerTalents.drawTokens(player));
        game.quit();
    }

    @Test
    void pityOffersTheRareRarityOnceTheStreakReachesIt(@TempDir Path dir) {
        // Common outweighs rare 1e18 to 1: without pity a rare talent is never offered.
        TestPacks.write(dir, "mymap", pack(
                new String[] {pool("main"), "{\"schema\": 2, \"name\": \"Main\", \"choices\": 1, \"pityRarity\": \"mymap:rare\","
                        + " \"pityAfter\": 2, \"rarityWeights\": {\"mymap:common\": 1000000000, \"mymap:rare\": 1e-9}}"},
                talent("c1", "common", "\"mymap:main\"", 1), talent("c2", "common", "\"mymap:main\"", 1),
                talent("r1", "rare", "\"mymap:main\"", 1)));
        Game game = Game.start(dir, true);
        ServerPlayer player = game.player();
        game.command("/talent_editor tokens set Dev 3");

        List<ResourceLocation> offers = new ArrayList<>();
        List<Integer> pity = new ArrayList<>();
        // Three tokens pay for three open-and-select rounds, and the pity count is recorded after
        // each one.
        for (int draw = 0; draw < 3; draw++) {
            DrawSession session = session(DRAWS.open(player, MAIN));
            offers.add(session.offers().get(0));
            assertEquals(Status.ACQUIRED, DRAWS.select(player, session.id(), session.offers().get(0)).status());
            pity.add(PlayerTalents.drawPity(player, MAIN));
        }
        assertTrue(offers.get(0).m_135815_().startsWith("c") && offers.get(2).m_135815_().startsWith("c"), offers.toString());
        assertEquals(id("mymap:r1"), offers.get(1));
        // After the first common draw the streak is 1. The draw that would bring it to pityAfter 2
        // offers r1, and taking it resets the streak to 0; the third draw is common again, so the
        // streak is back to 1.
        assertEquals(List.of(1, 0, 1), pity);
        game.quit();
    }

    @Test
    void queuedConstraintsFollowTheirQueueModeAndSeedTheNextDraw(@TempDir Path dir) {
        // The template fills in the entity type, the queued talent, the guaranteed count and the
        // queue mode, in that order. Seeker queues x on cow with append, x on pig with dedupe, and
        // y twice on zombie with replace.
        String queue = "{\"event\": \"interact_entity\", \"condition\": {\"type\": \"event_entity_type\", \"entityType\": \"minecraft:%s\"},"
                + " \"actions\": [{\"type\": \"queue_draw_constraint\", \"talents\": [\"mymap:%s\"], \"guaranteed\": %d, \"queueMode\": \"%s\"}]}";
        // x and y weigh next to nothing: only a constraint puts them among the offers.
        TestPacks.write(dir, "mymap", pack(
                new String[] {pool("main"), "{\"schema\": 2, \"name\": \"Main\", \"choices\": 2, \"rarityWeights\": {\"mymap:common\": 1}}",
                        "mymap/talent_editor/talents/seeker.json", "{\"schema\": 2, \"text\": {\"name\": \"Seeker\"}, \"rarity\": \"mymap:common\","
                                + " \"triggers\": [" + String.format(queue, "cow", "x", 1, "append") + ", "
                                + String.format(queue, "pig", "x", 1, "dedupe") + ", " + String.format(queue, "zombie", "y", 2, "replace") + "]}"},
                talent("c1", "common", "\"mymap:main\"", 1), talent("c2", "common", "\"mymap:main\"", 1),
                talent("c3", "common", "\"mymap:main\"", 1), talent("x", "common", "\"mymap:main\"", 1e-9),
                talent("y", "common", "\"mymap:main\"", 1e-9)));
        Game game = Game.start(dir, true);
        ServerPlayer player = game.player();
        game.command("/talent_editor grant Dev mymap:seeker");
        // Two tokens: one for the first draw and one for the draw after the replace.
        game.command("/talent_editor tokens set Dev 2");

        game.interact("minecraft:cow");
        game.interact("minecraft:pig"); // the same constraint is already queued
        assertEquals(List.of("x"), queued(player));
        game.interact("minecraft:cow");
        game.interact("minecraft:cow"); // the pool's two choices are already reserved
        assertEquals(List.of("x", "x"), queued(player));

        DrawSession session = session(DRAWS.open(player, MAIN));
        // The queued x constraints take effect on this open, and opening empties the queue.
        assertEquals(2, session.offers().size());
        assertTrue(session.offers().contains(id("mymap:x")), session.offers().toString());
        assertEquals(List.of(), queued(player));
        // Selecting the first offer ends the session and spends a token, leaving one for the next
        // open.
        DRAWS.select(player, session.id(), session.offers().get(0));

        // Replace drops the overlapping constraint where an append would overflow the pool.
        game.interact("minecraft:cow");
        // After the cow interaction the queue holds one x. Replace with two guaranteed would make
        // three against the pool's two choices, so it drops x and leaves only y.
        game.interact("minecraft:zombie");
        assertEquals(List.of("y"), queued(player));
        DrawSession next = session(DRAWS.open(player, MAIN));
        assertTrue(next.offers().contains(id("mymap:y")), next.offers().toString());
        game.quit();
    }

    /**
     * Lists the first talent name of each constraint queued for the main pool.
     */
    private static List<String> queued(ServerPlayer player) {
        return PlayerTalents.drawConstraintsForPool(player, MAIN, 5).stream()
                .map(QueueDrawConstraintAction::talents).map(talents -> talents.get(0).m_135815_()).toList();
    }
}

/*
 * Writes a pack with one rarity, one counter and six talents to a temporary folder, starts a game
 * on it, and drives the shared TalentEditorMod.SYNTHESES service through one player's commands and
 * inventory. Four talents each trigger one refusal. Fusion needs two talents, five kills and three
 * diamonds, and the player gets these one at a time, so each synthesize call reports the next
 * missing cost with its id. The steps depend on their order, because grants, counter values and
 * items carry over between calls.
 */
package com.belmeza.talenteditor.synthesis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.player.PlayerTalents;
import com.belmeza.talenteditor.synthesis.SynthesisResult.Status;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A synthesis check's refusals, in the order the player meets them, and what a successful synthesis consumes. */
class TalentSynthesisServiceTest {
    private static final String TALENTS = "mymap/talent_editor/talents/";

    /**
     * Builds a schema 2 talent JSON with the common rarity. The more text is spliced in before the
     * closing brace, so it must be empty or start with a comma; talent("Key", "") has only schema,
     * name and rarity.
     */
    private static String talent(String name, String more) {
        return "{\"schema\": 2, \"text\": {\"name\": \"" + name + "\"}, \"rarity\": \"mymap:common\"" + more + "}";
    }

    @Test
    void checkNamesWhatIsMissingAndSynthesisConsumesTheCosts(@TempDir Path dir) {
        TestPacks.write(dir, "mymap",
                "mymap/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}",
                "mymap/talent_editor/counters/kills.json", "{\"schema\": 2, \"name\": \"Kills\", \"event\": \"manual\"}",
                TALENTS + "base1.json", talent("Base1", ""),
                TALENTS + "base2.json", talent("Base2", ""),
                TALENTS + "key.json", talent("Key", ""),
                TALENTS + "off.json", talent("Off", ", \"enabled\": false, \"synthesis\": {\"enabled\": true}"),
                TALENTS + "gated.json", talent("Gated", ", \"acquireCondition\": {\"type\": \"has_talent\", \"talent\": \"mymap:key\"},"
                        + " \"synthesis\": {\"enabled\": true, \"consumeTalents\": [\"mymap:base1\"]}"),
                TALENTS + "fusion.json", talent("Fusion", ", \"synthesis\": {\"enabled\": true, \"consumeTalents\": [\"mymap:base1\","
                        + " \"mymap:base2\"], \"consumeCounters\": {\"mymap:kills\": 5}, \"consumeItems\": {\"minecraft:diamond\": 3}}"));
        Game game = Game.start(dir, true);
        TalentSynthesisService syntheses = TalentEditorMod.SYNTHESES;

        // No file is named nope, so the target is not found.
        assertEquals(Status.TARGET_NOT_FOUND, syntheses.check(game.player(), id("nope")).status());
        // Off is disabled even though its synthesis block is enabled, and the disabled flag is
        // what gives TARGET_UNAVAILABLE.
        assertEquals(Status.TARGET_UNAVAILABLE, syntheses.check(game.player(), id("off")).status());
        // Key has no synthesis block, so it cannot be synthesized.
        assertEquals(Status.NOT_SYNTHESIZABLE, syntheses.check(game.player(), id("key")).status());
        // The acquire condition is checked before the consumed talents.
        assertEquals(Status.REQUIREMENTS_NOT_MET, syntheses.check(game.player(), id("gated")).status());

        // These calls go through synthesize, not check, so a refusal must leave every cost in
        // place. Otherwise the later steps would see fewer talents, kills or diamonds than they
        // expect.
        assertMissing(game, Status.MISSING_TALENT, "base1");
        game.command("/talent_editor grant Dev mymap:base1");
        assertMissing(game, Status.MISSING_TALENT, "base2");
        game.command("/talent_editor grant Dev mymap:base2");
        // Four kills is one below the five that fusion consumes, so the counter is reported as
        // missing.
        game.command("/talent_editor counters set Dev mymap:kills 4");
        assertMissing(game, Status.MISSING_COUNTER, "kills");
        game.command("/talent_editor counters set Dev mymap:kills 5");
        // Two diamonds are one short of three, and the second give brings the total to four.
        game.give("minecraft:diamond", 2);
        assertMissing(game, Status.MISSING_ITEM, "diamond");
        game.give("minecraft:diamond", 2);

        // Afterwards fusion is the only owned talent: base1 and base2 are consumed but stay in the
        // talent history, and kills drops from 5 to 0.
        assertEquals(Status.SUCCESS, syntheses.synthesize(game.player(), id("fusion")).status());
        assertEquals(Set.of(id("fusion")), PlayerTalents.owned(game.player()));
        assertEquals(Set.of(id("base1"), id("base2"), id("fusion")), PlayerTalents.talentHistory(game.player()));
        assertEquals(0L, PlayerTalents.counter(game.player(), id("kills")));
        // Four diamonds less the three consumed leaves a count of 1 here.
        assertEquals(1, game.player().m_150109_().m_8020_(0).m_41613_());
        // A repeat is refused as ALREADY_OWNED, not as a missing talent, even though base1 is
        // gone.
        assertEquals(Status.ALREADY_OWNED, syntheses.synthesize(game.player(), id("fusion")).status());
        game.quit();
    }

    /**
     * Diamond is the only detail outside the mymap namespace, so its expected id is built as
     * minecraft:diamond.
     */
    private static void assertMissing(Game game, Status status, String detail) {
        SynthesisResult result = TalentEditorMod.SYNTHESES.synthesize(game.player(), id("fusion"));
        assertEquals(status, result.status());
        assertEquals(Optional.of(detail.equals("diamond") ? new ResourceLocation("minecraft:diamond") : id(detail)), result.detail());
    }

    /**
     * For example, id("kills") is mymap:kills, the id of the counter in the pack.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation("mymap", path);
    }
}

/*
 * Creates definitions through the editor's screens in a started game, then checks the dump text,
 * the files on disk and the active runtime snapshot. open starts the game, optionally writing a
 * pack with the default pool and common rarity that a new talent refers to, and opens the home
 * screen. Saved files are looked for under GENERATED, and TalentEditorMod.SNAPSHOTS must already
 * hold the compiled definition once Save answers. The widget indexes passed to click and type
 * address each screen's widgets in order, so a layout change to a screen shifts them.
 */
package com.belmeza.talenteditor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.TestScreens;
import com.belmeza.talenteditor.domain.CompiledCondition;
import com.belmeza.talenteditor.domain.CompiledTrigger;
import com.belmeza.talenteditor.domain.ModifyNumericStateAction;
import com.belmeza.talenteditor.domain.OfferSettings;
import com.belmeza.talenteditor.domain.ShowMessageAction;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creating definitions in the editor's screens (an operator's /talent_editor open; the server answering through the
 * mod's packets): the four simple kinds, a talent with its sub-screens, a copy and raw JSON, a refused save, and leaving
 * the trigger screen with changes not yet applied.
 */
class EditorCreateTest {
    /**
     * The custom namespace folder inside the generated data pack in the world's datapacks, where
     * saves of custom: ids land.
     */
    private static final String GENERATED = "world/datapacks/talent_editor_generated/data/custom/talent_editor/";
    /**
     * The pool written by open with defaults; a talent's draw offer goes into it, as the offer
     * assertion checks.
     */
    private static final ResourceLocation DEFAULT_POOL = new ResourceLocation("talent_editor", "default");
    private static final ResourceLocation FIRE_TOUCH = new ResourceLocation("custom", "fire_touch");

    @Test
    void rarityPoolCounterAndLayoutAreValidatedThenSavedIntoTheGeneratedPack(@TempDir Path dir) {
        Game game = open(dir, false);
        // The list on the home screen, the definition id, its folder in the pack.
        String[][] kinds = {{"Rarities", "custom:ember", "rarities"}, {"Pools", "custom:deep", "pools"},
                {"Counters", "custom:kills", "counters"}, {"Layouts", "custom:book", "layouts"}};
        // For each kind: open its list, press New, type the id into field 0 and the name into
        // field 1, validate, save, and go Back twice to reach home again.
        for (String[] kind : kinds) {
            TestScreens.click(game, kind[0]);
            game.click(0); // New …
            game.type(0, kind[1]);
            // Widget 1 is not a name field on a layout screen, so nothing is typed there.
            if (!kind[0].equals("Layouts")) { // a layout has no name
                game.type(1, "My " + kind[2]);
            }
            assertTrue(TestScreens.click(game, "Validate").contains("  | No problems found"));
            // substring(7) drops the seven characters of "custom:", so custom:ember maps to
            // rarities/ember.json.
            Path file = dir.resolve(GENERATED + kind[2] + "/" + kind[1].substring(7) + ".json");
            assertFalse(Files.exists(file), "validating writes nothing");
            // Save answers with a revision number and must have written the file by the time the
            // answer is shown.
            assertTrue(TestScreens.click(game, "Save").contains("  | Saved (revision "));
            assertTrue(Files.isRegularFile(file), file::toString);
            TestScreens.click(game, "Back");
            TestScreens.click(game, "Back");
        }
        // The names read back are "My " plus the folder name typed in the loop, such as "My
        // rarities".
        RuntimeSnapshot active = TalentEditorMod.SNAPSHOTS.active();
        assertEquals("My rarities", active.rarities().get(new ResourceLocation("custom", "ember")).name().literal());
        assertEquals("My pools", active.pools().get(new ResourceLocation("custom", "deep")).name().literal());
        assertTrue(active.counters().containsKey(new ResourceLocation("custom", "kills")));
        assertTrue(active.layouts().containsKey(new ResourceLocation("custom", "book")));
        game.quit();
    }

    @Test
    void talentWithTriggerActionConditionOfferAndPresentationIsSavedAndCompiled(@TempDir Path dir) {
        Game game = open(dir, true);
        TestScreens.click(game, "New Talent");
        game.type(0, FIRE_TOUCH.toString());
        game.type(1, "Fire Touch");
        // The overview list shows two rows: each section is wheeled to its top (half a row a notch), then edited.
        game.scroll(200, 150, -6);
        game.click(4); // Presentation
        TestScreens.click(game, "Add Cue");
        game.key("ENTER"); // a text cue
        game.type(4, "Ignited!");
        TestScreens.click(game, "Done");
        // Apply returns to the talent overview, marking the talent unsaved and naming the section
        // changed.
        assertTrue(TestScreens.click(game, "Apply").contains("  | Unsaved Changes · Presentation updated"));
        game.scroll(200, 150, -4);
        game.click(5); // Draw Offer
        game.type(1, "5");
        // The 5 typed into field 1 becomes the weight 5.0 in the default pool asserted below.
        assertTrue(TestScreens.click(game, "Apply").contains("  | Weight 5 in default pool  Set"));
        game.scroll(200, 150, -18);
        game.click(12); // Triggers
        TestScreens.click(game, "Add"); // effect_1: damage dealt gives the target speed
        // Three rows down the page popup is the Advanced page, where the action list lives.
        choosePage(game, "DOWN", 3); // Advanced
        TestScreens.click(game, "Actions...");
        TestScreens.click(game, "Add");
        game.type(1, "custom:charge"); // a Change State action on that state
        TestScreens.click(game, "Done");
        TestScreens.click(game, "Back");
        choosePage(game, "UP", 1); // Condition
        TestScreens.click(game, "Condition...");
        game.type(0, "2");
        game.type(2, "1");
        TestScreens.click(game, "Done");
        // Applying the trigger screen adds nothing on disk; only the Save below writes the talent
        // file.
        assertTrue(TestScreens.click(game, "Apply").contains("  | Unsaved Changes · Triggers updated"));
        assertTrue(TestScreens.click(game, "Validate").contains("  | No problems found"));
        assertTrue(TestScreens.click(game, "Save").contains("  | Saved (revision "));

        assertTrue(Files.isRegularFile(dir.resolve(GENERATED + "talents/fire_touch.json")));
        TalentDefinition talent = TalentEditorMod.SNAPSHOTS.active().talents().get(FIRE_TOUCH);
        // The offer is enabled, with weight 5.0 and the default pool from open as its only pool.
        assertEquals(new OfferSettings(true, 5.0D, List.of(DEFAULT_POOL)), talent.offer());
        assertEquals("Ignited!", ((ShowMessageAction) talent.onAcquire().get(0)).text().literal());
        CompiledTrigger trigger = talent.triggers().get(0);
        assertEquals(new ResourceLocation("talent_editor", "damage_dealt"), trigger.event());
        assertInstanceOf(CompiledCondition.ExpressionCompare.class, trigger.condition());
        // Two actions: the one created with the trigger by Add, and the Change State action added
        // on the Advanced page, which comes second.
        assertEquals(2, trigger.actions().size());
        assertEquals(new ResourceLocation("custom", "charge"),
                ((ModifyNumericStateAction) trigger.actions().get(1)).state());
        game.quit();
    }

    @Test
    void talentWrittenAsRawJsonIsSavedAndCopiedUnderANewId(@TempDir Path dir) {
        Game game = open(dir, true);
        TestScreens.click(game, "New Talent");
        game.type(0, "custom:spark");
        game.scroll(200, 150, -38);
        game.click(16); // Raw JSON, the last section
        game.type(0, "{\"schema\": 2, \"text\": {\"name\": \"Spark\"}, \"rarity\": \"talent_editor:common\", \"capacityCost\": 3}");
        // Done parses the raw JSON back into the form, so the Name box shows Spark although only
        // the id was typed.
        assertTrue(TestScreens.click(game, "Done").contains("EditBox \"Name\" = \"Spark\""));
        assertTrue(TestScreens.click(game, "Save").contains("  | Saved (revision "));
        TestScreens.click(game, "References"); // its More menu: references, delete, copy
        game.key("DOWN");
        game.key("DOWN");
        // The entry two rows below References in the More menu is the copy, whose box proposes the
        // id with _copy appended.
        assertTrue(game.key("ENTER").contains("EditBox \"Copy...\" = \"custom:spark_copy\""));
        TestScreens.click(game, "Create Copy");
        assertTrue(TestScreens.click(game, "Save").contains("  | Saved (revision "));

        // The copy must carry the same name and capacityCost 3 as the original, and each must have
        // a file of its own.
        for (String id : List.of("spark", "spark_copy")) {
            TalentDefinition talent = TalentEditorMod.SNAPSHOTS.active().talents().get(new ResourceLocation("custom", id));
            assertEquals("Spark", talent.name().literal());
            assertEquals(3, talent.capacityCost());
            assertTrue(Files.isRegularFile(dir.resolve(GENERATED + "talents/" + id + ".json")));
        }
        game.quit();
    }

    @Test
    void saveWithAnEmptyNameOrAnUnknownReferenceIsAnsweredWithItsIssueAndWritesNothing(@TempDir Path dir) {
        Game game = open(dir, false);
        TestScreens.click(game, "Rarities");
        TestScreens.click(game, "New Rarity");
        // An empty name is refused before anything is written.
        assertTrue(TestScreens.click(game, "Save").contains("  | The name cannot be empty"));
        TestScreens.click(game, "Back");
        TestScreens.click(game, "Back");
        TestScreens.click(game, "Pools");
        TestScreens.click(game, "New Pool");
        game.type(1, "Deep");
        // custom:missing names no rarity, because open was called without the defaults, so the
        // pool's one weight refers to nothing.
        game.type(8, "custom:missing=5"); // rarity weights
        assertTrue(TestScreens.click(game, "Save").contains("  | 1 problem(s) found"));
        String issues = game.click(100, 200); // the status line opens the issue list
        // The issue is reported against custom:new_pool, the id the form holds when none is typed,
        // at the rarityWeights path.
        assertTrue(issues.contains("  | ERROR · UNKNOWN_RARITY\n  | pool custom:new_pool · $.rarityWeights"), issues);

        // Neither refused save created even the generated pack's folder, and the snapshot still
        // holds no rarity or pool.
        assertFalse(Files.exists(dir.resolve("world/datapacks/talent_editor_generated")));
        assertTrue(TalentEditorMod.SNAPSHOTS.active().rarities().isEmpty());
        assertTrue(TalentEditorMod.SNAPSHOTS.active().pools().isEmpty());
        game.quit();
    }

    @Test
    void leavingTheTriggerScreenAsksFirstAfterAChangeMadeWithItsButtons(@TempDir Path dir) {
        Game game = open(dir, true);
        TestScreens.click(game, "New Talent");
        game.type(0, FIRE_TOUCH.toString());
        game.scroll(200, 150, -28);
        game.click(12); // Triggers
        TestScreens.click(game, "Add");
        // Applying once stores the new trigger, so the leave prompt below is caused only by the
        // changes made after reopening it.
        TestScreens.click(game, "Apply");
        game.click(12);
        TestScreens.click(game, "Damage Dealt");
        game.key("DOWN");
        game.key("ENTER"); // another event
        // Changing the event through its popup and pressing Back must open the leave screen rather
        // than drop the change.
        String left = TestScreens.click(game, "Back");
        assertTrue(left.contains("screen: EditorLeaveScreen"), left);
        TestScreens.click(game, "Discard");
        game.click(12);
        // One row down in the page popup is the Action page, whose + button adds a second action.
        choosePage(game, "DOWN", 1); // Action
        TestScreens.clickExact(game, "+"); // a second action
        left = TestScreens.click(game, "Back");
        assertTrue(left.contains("screen: EditorLeaveScreen"), left);
    }

    /** Opens the page popup of the trigger screen and picks the page that many rows up or down. */
    private static void choosePage(Game game, String key, int rows) {
        // Widget 0 of the trigger screen opens the page popup; each key press moves one row and
        // Enter picks it.
        game.click(0);
        for (int row = 0; row < rows; row++) {
            game.key(key);
        }
        game.key("ENTER");
    }

    /** Starts the world (with the map's default rarity and pool when asked) and opens the editor's home screen. */
    private static Game open(Path dir, boolean defaults) {
        // The pack is named mymap but its files sit under the talent_editor namespace, giving
        // talent_editor:default and talent_editor:common.
        if (defaults) {
            TestPacks.write(dir, "mymap",
                    "talent_editor/talent_editor/pools/default.json", "{\"schema\": 2, \"name\": \"Default\"}",
                    "talent_editor/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#A0A0A0\"}");
        }
        Game game = Game.start(dir, true);
        game.command("/talent_editor open");
        return game;
    }
}

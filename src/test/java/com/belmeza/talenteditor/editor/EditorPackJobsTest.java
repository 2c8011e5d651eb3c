/*
 * Plays an operator through the editor's screens in a started game and checks three outcomes of
 * each job: the files in the world's talent_editor_generated pack, the server's active snapshot
 * and the pack's change history. Each game starts on a temporary directory whose world/datapacks
 * folder holds packs written beforehand by TestPacks. The screen and chat text returned by clicks
 * and key presses is searched for labels and status lines. Two tests also send packets straight
 * through EditorNetwork to show that the server repeats a refusal the screen already enforces. Two
 * tests quit and start again on the same directory to show that settings and exports persist.
 */
package com.belmeza.talenteditor.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.TestScreens;
import com.belmeza.talenteditor.client.ClientEditorState;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's work on the generated data pack, through the editor's screens as an operator opens them (F8 or
 * /talent_editor open), the server answering through the mod's packets: save, delete, history and undo, runtime
 * settings, export / global template / import.
 */
class EditorPackJobsTest {
    private static final ResourceLocation SPARK = new ResourceLocation("custom", "spark");
    private static final ResourceLocation COMMON = new ResourceLocation("talent_editor", "common");
    /**
     * Paths below a pack's data folder, in the form <namespace>/talent_editor/<kind>/<path>.json.
     */
    private static final String POOL = "talent_editor/talent_editor/pools/default.json";
    private static final String RARITY = "talent_editor/talent_editor/rarities/common.json";
    private static final String TALENT = "custom/talent_editor/talents/spark.json";
    /**
     * Pairs of path and content: a COMMON rarity and a SPARK talent that uses it; index 1 alone is
     * the rarity's JSON.
     */
    private static final String[] GENERATED = {
            RARITY, "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#A0A0A0\"}",
            TALENT, "{\"schema\": 2, \"text\": {\"name\": \"Spark\"}, \"rarity\": \"talent_editor:common\"}"};

    /**
     * Runs before each test so the list navigation by DOWN and ENTER starts from an empty search,
     * filter and selection.
     */
    @BeforeEach
    void clientWithoutRememberedListViews() throws ReflectiveOperationException {
        // The lists' remembered search, filters and selection are static, kept across the games of one test JVM.
        Method clear = Class.forName("com.belmeza.talenteditor.client.EditorListMemory").getDeclaredMethod("clear");
        // The method is called by reflection with access checks turned off, and the null target
        // works because clear is static.
        clear.setAccessible(true);
        clear.invoke(null);
    }

    @Test
    void savedDefinitionsAreWrittenActivatedAndRecordedAndAStaleSaveIsRefused(@TempDir Path dir) throws IOException {
        // The map's own pack supplies a pool, so the generated pack is not the only pack loaded.
        TestPacks.write(dir, "mymap", POOL, "{\"schema\": 2, \"name\": \"Default\"}");
        Game game = Game.start(dir, true);
        game.command("/talent_editor open");
        TestScreens.click(game, "Rarities");
        TestScreens.click(game, "New Rarity");
        // Fills the field labelled custom:new_rarity with COMMON's id before the name is typed.
        TestScreens.type(game, "custom:new_rarity", COMMON.toString());
        game.type(1, "Common");
        // The status line reports the new revision the save produced.
        assertTrue(TestScreens.click(game, "Save").contains("  | Saved (revision "));
        TestScreens.click(game, "Back");
        TestScreens.click(game, "Back");
        TestScreens.click(game, "New Talent");
        TestScreens.type(game, "custom:new_talent", SPARK.toString());
        game.type(1, "Spark");
        assertTrue(TestScreens.click(game, "Save").contains("  | Saved (revision "));

        // The editor's first save creates the generated pack, with its pack.mcmeta, inside the
        // world's datapacks folder.
        Path generated = dir.resolve("world/datapacks/talent_editor_generated");
        assertTrue(Files.isRegularFile(generated.resolve("pack.mcmeta")));
        assertTrue(Files.isRegularFile(generated.resolve("data").resolve(RARITY)));
        assertEquals("Spark", talentName(generated));
        assertEquals("Spark", TalentEditorMod.SNAPSHOTS.active().talents().get(SPARK).name().literal());
        assertEquals(COMMON, TalentEditorMod.SNAPSHOTS.active().talents().get(SPARK).rarity());
        // Newest first: the talent saved second is listed first.
        assertEquals(List.of("CREATE TALENT custom:spark", "CREATE RARITY talent_editor:common"), history(dir));

        // The edit screen stays open after a save, so typing again edits the same talent and the
        // next save records an update.
        game.type(1, "Bright Spark");
        assertTrue(TestScreens.click(game, "Save").contains("  | Saved (revision "));
        assertEquals("Bright Spark", talentName(generated));
        assertEquals("Bright Spark", TalentEditorMod.SNAPSHOTS.active().talents().get(SPARK).name().literal());
        assertEquals("UPDATE TALENT custom:spark", history(dir).get(0));

        // The revision moves on while the edit screen stays open: the map's own pack changes and is reloaded.
        TestPacks.write(dir, "mymap", "talent_editor/talent_editor/pools/extra.json", "{\"schema\": 2, \"name\": \"Extra\"}");
        // The reload gives the server a new revision while the open screen still holds the old
        // one.
        game.command("/reload");
        game.type(1, "Stale Spark");
        // Refused as a conflict: the file keeps the last saved name and no fourth history row is
        // added.
        assertTrue(TestScreens.click(game, "Save").contains("  | Someone else saved first (revision "));
        assertEquals("Bright Spark", talentName(generated));
        assertEquals(3, history(dir).size());
        game.quit();
    }

    @Test
    void generatedDefinitionIsDeletedOnlyOnceNothingRefersToIt(@TempDir Path dir) throws IOException {
        // The generated pack already holds the rarity and the talent when the world starts, so
        // they load without history rows.
        Path generated = TestPacks.write(dir, "talent_editor_generated", GENERATED);
        Game game = Game.start(dir, true);
        game.key("F8");
        TestScreens.click(game, "Rarities");
        // DOWN then ENTER opens the list's first row, here the only rarity.
        game.key("DOWN");
        game.key("ENTER");
        // More... → Delete...: the rarity's references screen keeps deletion closed while the talent uses it.
        TestScreens.click(game, "References (1)");
        game.key("DOWN");
        String blocked = game.key("ENTER");
        // The inactive button's label counts the definitions that refer to the rarity, and the
        // talent is listed as one of them.
        assertTrue(blocked.contains("ThemedButton \"Delete (1 references)\" (inactive)") && blocked.contains("  | Talent custom:spark"), blocked);
        // The server refuses it too, as asked by a client that sends the deletion anyway.
        EditorNetwork.deleteDefinition(ClientEditorState.bootstrap().revision(), DefinitionKind.RARITY, COMMON);
        // The packet carried the client's current revision, so this chat refusal is about the
        // references, and the rarity's file stays.
        assertTrue(game.seen().startsWith("chat: Cannot delete"));
        assertTrue(Files.isRegularFile(generated.resolve("data").resolve(RARITY)));

        TestScreens.click(game, "Back");
        TestScreens.click(game, "Back");
        TestScreens.click(game, "Back");
        game.key("DOWN");
        game.key("ENTER");
        // By now the open definition is the talent, which nothing references, so Delete... leads
        // to its confirmation.
        TestScreens.click(game, "References (0)");
        game.key("DOWN");
        assertTrue(game.key("ENTER").contains("  | Delete Talent custom:spark?"));
        String deleted = TestScreens.click(game, "Delete");
        // A successful delete sends a chat line and returns to the home screen.
        assertTrue(deleted.startsWith("chat: Deleted custom:spark") && deleted.contains("screen: EditorHomeScreen"), deleted);
        assertFalse(Files.exists(generated.resolve("data").resolve(TALENT)));
        assertFalse(TalentEditorMod.SNAPSHOTS.active().talents().containsKey(SPARK));
        // The history holds only the deletion, because the pack files written before start were
        // never recorded as changes.
        assertEquals(List.of("DELETE TALENT custom:spark"), history(dir));

        // Now free: References... → Delete... on the rarity's references screen.
        TestScreens.click(game, "Rarities");
        game.key("DOWN");
        game.key("ENTER");
        TestScreens.click(game, "References (0)");
        game.key("ENTER");
        TestScreens.click(game, "Delete...");
        assertTrue(TestScreens.click(game, "Delete").startsWith("chat: Deleted talent_editor:common"));
        assertFalse(Files.exists(generated.resolve("data").resolve(RARITY)));
        // The rarity was the last of its kind, so the snapshot has no rarities left.
        assertTrue(TalentEditorMod.SNAPSHOTS.active().rarities().isEmpty());
        game.quit();
    }

    @Test
    void historyListsTheChangeAndUndoPutsBackTheFormerVersionOnce(@TempDir Path dir) throws IOException {
        // Only the rarity is written, so nothing refers to it and undoing its change cannot be
        // blocked.
        Path generated = TestPacks.write(dir, "talent_editor_generated", RARITY, GENERATED[1]);
        Game game = Game.start(dir, true);
        game.key("F8");
        TestScreens.click(game, "Rarities");
        game.key("DOWN");
        game.key("ENTER");
        // Renames the rarity to Plain, which gives exactly one update in the history.
        game.type(1, "Plain");
        TestScreens.click(game, "Save");
        TestScreens.click(game, "Back");
        TestScreens.click(game, "Back");
        String history = TestScreens.click(game, "History");
        assertTrue(history.contains("  Updated  Rarity  talent_editor:common\n  | Can be undone  "), history);

        game.click(100, 52); // the list's first row
        // The confirmation screen names the change about to be undone.
        assertTrue(TestScreens.click(game, "Undo...").contains("  | Updated Rarity talent_editor:common"));
        String undone = TestScreens.click(game, "Undo");
        // After undo the operator stays on the history screen, whose row now reads Undone.
        assertTrue(undone.startsWith("chat: Change undone") && undone.contains("screen: TransactionHistoryScreen"), undone);
        assertTrue(undone.contains("  | Undone  "), undone);
        // The former name is back both in the file and in the active snapshot.
        assertTrue(Files.readString(generated.resolve("data").resolve(RARITY)).contains("\"Common\""));
        assertEquals("Common", TalentEditorMod.SNAPSHOTS.active().rarities().get(COMMON).name().literal());
        // history takes the datapacks folder and lists newest first, so index 0 is the rename.
        EditorTransactionSummary change = TalentEditorMod.EDITOR_PACK.history(dir.resolve("world/datapacks")).get(0);
        assertEquals(EditorTransactionState.UNDONE, change.state());

        // The history screen offers no undo of an undone change; a client asking anyway is answered so.
        assertTrue(game.click(100, 52).contains("ThemedButton \"Undo...\" (inactive)"));
        // Sent with the current revision, so the answer concerns the change's state rather than a
        // conflict.
        EditorNetwork.undoTransaction(ClientEditorState.bootstrap().revision(), change.transactionId());
        assertTrue(game.seen().startsWith("chat: This change was already undone"));
        game.quit();
    }

    @Test
    void runtimeSettingChangedInTheSettingsScreenSurvivesARestart(@TempDir Path dir) {
        Game game = Game.start(dir, true);
        game.key("F8");
        TestScreens.click(game, "Settings");
        // The button shows the current value; one click switches it to Manual and saves at once.
        String saved = TestScreens.click(game, "Synthesis: Automatic");
        assertTrue(saved.contains("\"Synthesis: Manual\"") && saved.contains("  | Settings saved"), saved);
        game.quit();

        // A second game on the same directory must still report Manual, both on the server and in
        // the screen.
        game = Game.start(dir, true);
        assertFalse(TalentEditorMod.SETTINGS.automaticSynthesis());
        game.key("F8");
        assertTrue(TestScreens.click(game, "Settings").contains("\"Synthesis: Manual\""));
        // Back to the default: the client keeps the last settings it was sent for the rest of the test JVM.
        TestScreens.click(game, "Synthesis: Manual");
        game.quit();
    }

    @Test
    void exportedPackImportsIntoAnotherWorldAndARejectedImportIsRolledBack(@TempDir Path dir) throws IOException {
        // The first world starts with a rarity and a talent in its generated pack.
        TestPacks.write(dir.resolve("first"), "talent_editor_generated", GENERATED);
        Game game = Game.start(dir.resolve("first"), true);
        game.key("F8");
        TestScreens.click(game, "Settings");
        TestScreens.click(game, "Pack Tools");
        // Export writes an archive below the game directory's talent_editor/exports folder.
        String exported = TestScreens.click(game, "Export Pack");
        assertTrue(exported.contains("  | Done: "), exported);
        // The export's path is put into the import field.
        String archive = ((EditBox) game.widgets().get(TestScreens.widget(game, "Import Path"))).m_94155_();
        // The widget found by its Import Path label is cast to EditBox and its text read through
        // m_94155_; it must name an existing file under the exports folder.
        assertTrue(archive.startsWith(dir.resolve("first/talent_editor/exports").toString()) && Files.isRegularFile(Path.of(archive)));
        // Installing as global template asks for confirmation before global_template.zip is
        // written.
        TestScreens.click(game, "Install as Global Template");
        assertTrue(TestScreens.click(game, "Proceed").contains("  | Done: "));
        assertTrue(Files.isRegularFile(dir.resolve("first/talent_editor/global_template.zip")));
        game.quit();

        // The second world starts without a generated pack, and the archive path kept from the
        // first game is typed in.
        game = Game.start(dir.resolve("second"), true);
        game.key("F8");
        TestScreens.click(game, "Settings");
        TestScreens.click(game, "Pack Tools");
        TestScreens.type(game, "Import Path", archive);
        // The first Import opens a preview, and the Import on the preview screen installs.
        String preview = TestScreens.clickExact(game, "Import");
        assertTrue(preview.contains("screen: EditorImportPreviewScreen")
                && preview.replace("\n  | ", " ").replaceAll(" +", " ").contains("(world world): 1 talents 1 rarities 0 pools"), preview);
        assertTrue(TestScreens.click(game, "Import").contains("  | Imported"));
        Path generated = dir.resolve("second/world/datapacks/talent_editor_generated");
        assertEquals("Spark", talentName(generated));
        assertEquals("Spark", TalentEditorMod.SNAPSHOTS.active().talents().get(SPARK).name().literal());

        // An archive whose talent names an unknown rarity: staged, rejected by the reload, put back.
        Path broken = dir.resolve("broken.zip");
        // A hand-built archive with a manifest and a datapack folder, whose only talent names a
        // rarity nothing defines.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(broken))) {
            entry(zip, "manifest.json", "{\"format\": 1, \"world\": \"elsewhere\"}");
            entry(zip, "datapack/pack.mcmeta", "{\"pack\": {\"pack_format\": 15, \"description\": \"x\"}}");
            entry(zip, "datapack/data/custom/talent_editor/talents/broken.json",
                    "{\"schema\": 2, \"text\": {\"name\": \"Broken\"}, \"rarity\": \"custom:missing\"}");
        }
        TestScreens.type(game, "Import Path", broken.toString());
        // Opens the preview; the next click runs the import.
        TestScreens.clickExact(game, "Import");
        String refused = TestScreens.click(game, "Import");
        // The reload rejects the staged definitions and the import reports failure.
        assertTrue(refused.contains("  | Failed: Imported definitions were rejected"), refused);
        assertEquals("Spark", talentName(generated));
        assertFalse(Files.exists(generated.resolve("data/custom/talent_editor/talents/broken.json")));
        // The snapshot holds only SPARK, in a list compared in order, and the earlier generated
        // files are back in place.
        assertEquals(List.of(SPARK), List.copyOf(TalentEditorMod.SNAPSHOTS.active().talents().keySet()));
        game.quit();
    }

    private static String talentName(Path generated) throws IOException {
        // Reads text.name from SPARK's file in the given generated pack.
        return JsonParser.parseString(Files.readString(generated.resolve("data").resolve(TALENT))).getAsJsonObject()
                .getAsJsonObject("text").get("name").getAsString();
    }

    /** The generated pack's history as the server lists it, newest first: "OPERATION KIND id". */
    private static List<String> history(Path dir) throws IOException {
        return TalentEditorMod.EDITOR_PACK.history(dir.resolve("world/datapacks")).stream()
                .map(change -> change.operation() + " " + change.kind() + " " + change.definitionId()).toList();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        // Each entry is written as UTF-8 and closed before the next one is opened.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}

/*
 * Drives one DefinitionService directly, with no game running, to check which submissions,
 * deletions and undos it refuses, with which status or issue code, and how the generated pack's
 * history orders and limits changes. Definitions enter in one of two ways. acceptReload sets the
 * active snapshot without writing files, while submit with its commit flag set writes into the
 * temporary root and records a history row. After each refusal the test checks that the snapshot's
 * revision and definitions are unchanged. The helpers build schema 2 JSON and reduce each result
 * to a status or a one-line string, so the assertions compare text.
 */
package com.belmeza.talenteditor.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.compile.CompilationEnvironment;
import com.belmeza.talenteditor.compile.RawDefinitionSet;
import com.belmeza.talenteditor.compile.TalentCompiler;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.runtime.SnapshotRepository;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's refusals on submit, delete and undo, and the generated pack's history rules, on a service of its own. */
class DefinitionServiceRulesTest {
    /**
     * One environment is passed to every reload, submit, delete and undo, so results differ only
     * by the definitions given.
     */
    private static final CompilationEnvironment ENVIRONMENT = new CompilationEnvironment(Set.of("minecraft"), Set.of());
    private static final ResourceLocation COMMON = new ResourceLocation("talent_editor", "common");
    private static final ResourceLocation GOLD = new ResourceLocation("mymap", "gold");
    private static final ResourceLocation SPARK = new ResourceLocation("custom", "spark");
    /**
     * Source tag of the editor's own definitions: the GOLD rarity loaded from "file/mymap" is
     * refused deletion as NOT_GENERATED, while COMMON under this tag gets past that check.
     */
    private static final String GENERATED = "file/talent_editor_generated";

    /**
     * JUnit builds a new instance for each test method, so no snapshot or revision carries over
     * between tests, and history lives under each test's own temporary root.
     */
    private final SnapshotRepository snapshots = new SnapshotRepository();
    private final EditorPackStorage storage = new EditorPackStorage();
    /**
     * The service replaces the active snapshot held in snapshots and records changes through
     * storage, which is why the tests assert on both of these objects.
     */
    private final DefinitionService service = new DefinitionService(TalentCompiler.withBuiltins(), snapshots, storage);

    @Test
    void submissionIsRefusedForOversizedNonObjectMalformedOrInvalidTextAndAPreviewWritesNothing(@TempDir Path root) {
        service.acceptReload(RawDefinitionSet.empty().withRarity(COMMON, json(rarity("Common")), GENERATED), ENVIRONMENT);
        // Every submit below passes this revision, and it stays current because no refusal or
        // preview may advance it.
        long revision = snapshots.active().revision();
        String item = "{'schema': 2, 'name': 'Opal'}".replace('\'', '"');

        // The padding makes the text exactly one character longer than the limit: the item text is
        // 29 characters, so MAX_JSON_CHARACTERS + 1 − 29 spaces are appended.
        assertEquals("JSON_SIZE_LIMIT configured item mymap:opal", refusal(DefinitionKind.ITEM, new ResourceLocation("mymap", "opal"),
                item + " ".repeat(DefinitionService.MAX_JSON_CHARACTERS + 1 - item.length()), root));
        // Exactly MAX_JSON_CHARACTERS characters is still accepted, so the limit is inclusive; the
        // false flag makes this a preview that leaves the revision alone.
        assertTrue(service.submit(DefinitionKind.ITEM, revision, new ResourceLocation("mymap", "opal"),
                item + " ".repeat(DefinitionService.MAX_JSON_CHARACTERS - item.length()), false, ENVIRONMENT, root).accepted());
        // JSON that parses but has an array root gets its own code, separate from text that does
        // not parse at all.
        assertEquals("EXPECTED_ROOT_OBJECT rarity mymap:gold", refusal(DefinitionKind.RARITY, GOLD, "[" + rarity("Gold") + "]", root));
        assertEquals("JSON_PARSE_FAILED rarity mymap:gold", refusal(DefinitionKind.RARITY, GOLD, "{\"schema\": 2,", root));
        // No rarity mymap:gold is loaded in this test, so the talent parses but fails at compile.
        assertEquals("UNKNOWN_RARITY talent custom:spark", refusal(DefinitionKind.TALENT, SPARK, talent("mymap:gold"), root));
        // Talent categories cannot be submitted this way: the service throws instead of returning
        // a refusal report.
        assertThrows(IllegalArgumentException.class, () -> service.submit(DefinitionKind.TALENT_CATEGORY, revision, SPARK, "{}", false, ENVIRONMENT, root));

        // The same talent, now naming the rarity the reload did provide, submitted with the commit
        // flag false.
        EditorSubmissionResult preview = service.submitTalent(revision, SPARK, talent("talent_editor:common"), false, ENVIRONMENT, root);
        assertTrue(preview.accepted() && !preview.committed());
        assertEquals(revision, snapshots.active().revision());
        assertFalse(snapshots.active().talents().containsKey(SPARK) || service.findTalent(SPARK).isPresent());
        // A preview also creates no generated pack folder under the root.
        assertFalse(Files.exists(root.resolve("talent_editor_generated")));
    }

    @Test
    void deletionIsRefusedUnlessTheDefinitionIsAGeneratedOneNothingNeedsAndItsFileExists(@TempDir Path root) {
        // COMMON is generated and unused, GOLD comes from the map's pack, SPARK is generated and
        // uses GOLD, and the wand item names SPARK in a trigger condition.
        RawDefinitionSet map = RawDefinitionSet.empty()
                .withRarity(COMMON, json(rarity("Common")), GENERATED)
                .withRarity(GOLD, json(rarity("Gold")), "file/mymap")
                .withTalent(SPARK, json(talent("mymap:gold")), GENERATED)
                // An item trigger's condition is not in the reference index; only the compile sees it.
                .withConfiguredItem(new ResourceLocation("custom", "wand"), json("{'schema': 2, 'name': 'Wand', 'triggers': [{'event': 'damage_taken',"
                        + " 'condition': {'type': 'has_talent', 'talent': 'custom:spark'}, 'actions': [{'type': 'cancel_damage'}]}]}"), GENERATED);
        // Loaded by reload only, so none of these definitions has a file under root.
        assertTrue(service.acceptReload(map, ENVIRONMENT).accepted());
        long revision = snapshots.active().revision();

        // The revision is checked before the other rules: with the right revision COMMON reaches
        // the file step and fails as IO_FAILED.
        assertEquals(DefinitionDeletionStatus.REVISION_CONFLICT, delete(revision + 1, DefinitionKind.RARITY, COMMON, root));
        assertEquals(DefinitionDeletionStatus.INVALID_KIND, delete(revision, DefinitionKind.TALENT_CATEGORY, COMMON, root));
        // The id exists only as a rarity, so a lookup as a pool finds nothing; lookups are per
        // kind.
        assertEquals(DefinitionDeletionStatus.NOT_FOUND, delete(revision, DefinitionKind.POOL, COMMON, root));
        assertEquals(DefinitionDeletionStatus.NOT_GENERATED, delete(revision, DefinitionKind.RARITY, GOLD, root));
        // SPARK is generated, but the set left without it no longer compiles because the wand's
        // condition names it.
        assertEquals(DefinitionDeletionStatus.VALIDATION_FAILED, delete(revision, DefinitionKind.TALENT, SPARK, root));
        // Generated by its source, but its file is not in this world's pack.
        assertEquals(DefinitionDeletionStatus.IO_FAILED, delete(revision, DefinitionKind.RARITY, COMMON, root));
        // None of the refusals advanced the revision or removed a definition.
        assertEquals(revision, snapshots.active().revision());
        assertTrue(service.findRarity(COMMON).isPresent() && service.findTalent(SPARK).isPresent());
    }

    @Test
    void undoIsRefusedForUnknownBlockedStaleOrNoLongerValidChanges(@TempDir Path root) throws IOException {
        // Both commits write files and history rows under root, unlike the reload-only set of the
        // deletion test.
        commit(DefinitionKind.RARITY, COMMON, rarity("Common"), root);
        commit(DefinitionKind.TALENT, SPARK, talent("talent_editor:common"), root);
        UUID createCommon = change(root, "CREATE RARITY talent_editor:common");
        // One revision behind the current one is already a conflict.
        assertEquals(DefinitionUndoStatus.REVISION_CONFLICT, undo(snapshots.active().revision() - 1, createCommon, root));
        assertEquals(DefinitionUndoStatus.NOT_FOUND, undo(snapshots.active().revision(), UUID.randomUUID(), root));
        // Undoing COMMON's creation would remove a rarity that SPARK still names.
        assertEquals(DefinitionUndoStatus.BLOCKED_REFERENCES, undo(snapshots.active().revision(), createCommon, root));

        // The talent moves to a new rarity and the old one is deleted: undoing the move would name a missing rarity.
        commit(DefinitionKind.RARITY, GOLD, rarity("Gold"), root);
        commit(DefinitionKind.TALENT, SPARK, talent("mymap:gold"), root);
        // COMMON can be deleted once SPARK names GOLD, and its file exists because it was
        // committed.
        assertTrue(service.deleteDefinition(snapshots.active().revision(), DefinitionKind.RARITY, COMMON, ENVIRONMENT, root).deleted());
        UUID move = change(root, "UPDATE TALENT custom:spark");
        // The former version of SPARK names the deleted COMMON, so the undo fails validation.
        assertEquals(DefinitionUndoStatus.VALIDATION_FAILED, undo(snapshots.active().revision(), move, root));
        // The refused undo leaves the talent's file on its current rarity.
        assertTrue(Files.readString(talentFile(root)).contains("mymap:gold"));

        // The map's own pack now provides the talent: the generated version the change left is gone.
        service.acceptReload(service.activeRaw().withTalent(SPARK, json(talent("mymap:gold")), "file/mymap"), ENVIRONMENT);
        // The content matches the active talent, yet the source differs, and that alone makes the
        // change stale.
        assertEquals(DefinitionUndoStatus.STALE_TARGET, undo(snapshots.active().revision(), move, root));
    }

    @Test
    void historyKeepsTheLatest100NewestFirstAndOnlyTheLatestChangeOfADefinitionCanBeUndone(@TempDir Path root) throws IOException {
        // 101 changes in all: the creation of COMMON, the creation of GOLD, then 99 updates of
        // COMMON; the cap of 100 drops only the first.
        commit(DefinitionKind.RARITY, COMMON, rarity("Common 0"), root);
        UUID first = change(root, "CREATE RARITY talent_editor:common");
        commit(DefinitionKind.RARITY, GOLD, rarity("Gold"), root);
        for (int number = 1; number <= 99; number++) commit(DefinitionKind.RARITY, COMMON, rarity("Common " + number), root);

        List<EditorTransactionSummary> rows = storage.history(root);
        assertEquals(100, rows.size());
        // Newest first: row 0, the update to "Common 99", is COMMON's only undoable change, and
        // row 1, the update to "Common 98", is not.
        assertEquals("UPDATE RARITY talent_editor:common true", row(rows.get(0)));
        assertEquals("UPDATE RARITY talent_editor:common false", row(rows.get(1)));
        // The oldest kept row is GOLD's creation, which is still undoable because it is GOLD's
        // latest change.
        assertEquals("CREATE RARITY mymap:gold true", row(rows.get(99)));
        // The dropped change's id was known, yet it is no longer found.
        assertEquals(DefinitionUndoStatus.NOT_FOUND, undo(snapshots.active().revision(), first, root));
        // An earlier change of a definition that has a newer one is refused as stale.
        assertEquals(DefinitionUndoStatus.STALE_TARGET, undo(snapshots.active().revision(), rows.get(1).transactionId(), root));

        DefinitionUndoResult undone = service.undoTransaction(snapshots.active().revision(), rows.get(0).transactionId(), ENVIRONMENT, root);
        // completeUndo is called on the undo's result before the snapshot is read.
        assertTrue(undone.undone() && service.completeUndo(undone));
        // Undoing the update to "Common 99" puts back the version before it, "Common 98".
        assertEquals("Common 98", service.findRarity(COMMON).orElseThrow().get("name").getAsString());
        rows = storage.history(root);
        assertEquals(EditorTransactionState.UNDONE, rows.get(0).state());
        // The undone row can no longer be undone, and the row below becomes COMMON's latest
        // undoable change.
        assertEquals("UPDATE RARITY talent_editor:common false", row(rows.get(0)));
        assertEquals("UPDATE RARITY talent_editor:common true", row(rows.get(1)));
    }

    // ---- helpers

    private static String rarity(String name) {
        return "{\"schema\": 2, \"name\": \"" + name + "\", \"color\": \"#A0A0A0\"}";
    }

    private static String talent(String rarity) {
        return "{\"schema\": 2, \"text\": {\"name\": \"Spark\"}, \"rarity\": \"" + rarity + "\"}";
    }

    private static JsonObject json(String text) {
        // Every apostrophe becomes a double quote so inline JSON can use single quotes; a value
        // that needs an apostrophe cannot be written this way.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    /** The first error of a refused commit and its source: "CODE source". */
    private String refusal(DefinitionKind kind, ResourceLocation id, String text, Path root) {
        // Commits at the current revision, so the refusal cannot be a revision conflict.
        EditorSubmissionResult result = service.submit(kind, snapshots.active().revision(), id, text, true, ENVIRONMENT, root);
        assertFalse(result.accepted() || result.committed() || result.conflict());
        // orElseThrow fails the test if a refusal carries no issue.
        return result.report().issues().stream().map(issue -> issue.code() + " " + issue.source()).findFirst().orElseThrow();
    }

    private void commit(DefinitionKind kind, ResourceLocation id, String text, Path root) {
        EditorSubmissionResult result = service.submit(kind, snapshots.active().revision(), id, text, true, ENVIRONMENT, root);
        // The report is rendered into the failure message only when the commit did not happen.
        assertTrue(result.committed(), () -> result.report().toString());
    }

    private DefinitionDeletionStatus delete(long revision, DefinitionKind kind, ResourceLocation id, Path root) {
        return service.deleteDefinition(revision, kind, id, ENVIRONMENT, root).status();
    }

    private DefinitionUndoStatus undo(long revision, UUID transaction, Path root) {
        return service.undoTransaction(revision, transaction, ENVIRONMENT, root).status();
    }

    /** The newest change of the history matching "OPERATION KIND id". */
    private UUID change(Path root, String description) throws IOException {
        // Relies on history listing newest first, and fails the test if no row matches.
        return storage.history(root).stream()
                .filter(row -> (row.operation() + " " + row.kind() + " " + row.definitionId()).equals(description))
                .findFirst().orElseThrow().transactionId();
    }

    private static String row(EditorTransactionSummary row) {
        // Adds canUndo, so one string shows whether a row may be undone.
        return row.operation() + " " + row.kind() + " " + row.definitionId() + " " + row.canUndo();
    }

    private static Path talentFile(Path root) {
        // Layout of the generated pack:
        // talent_editor_generated/data/<namespace>/talent_editor/talents/<path>.json under the
        // root.
        return root.resolve("talent_editor_generated/data/custom/talent_editor/talents/spark.json");
    }
}

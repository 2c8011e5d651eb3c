/*
 * Tests the load path where raw JSON definitions are compiled by the shared TalentCompiler under
 * one fixed environment, and the result is handed to a fresh SnapshotRepository through apply. The
 * definitions helper builds one rarity, one pool, two talents and one counter whose event name is
 * a parameter. Its reversed flag flips both entry order and key order, which lets a test compare
 * two sets that differ only in ordering. Each test creates its own repository, so revisions start
 * from the first accepted apply. The tests cover three cases: a valid set becoming active, an
 * unknown event name leaving the old snapshot in place, and a reordered set being accepted as
 * unchanged.
 */
package com.belmeza.talenteditor.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.domain.CounterEventType;
import com.belmeza.talenteditor.runtime.ActivationOutcome;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import com.belmeza.talenteditor.runtime.SnapshotRepository;
import com.belmeza.talenteditor.validation.ValidationIssue;
import com.belmeza.talenteditor.validation.ValidationSeverity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Loading definitions: raw JSON set -> TalentCompiler -> SnapshotRepository. */
class LoadDefinitionsTest {
    private static final TalentCompiler COMPILER = TalentCompiler.withBuiltins();
    /**
     * Every compile uses this same environment, so compiled results differ only by the definitions
     * passed in.
     */
    private static final CompilationEnvironment ENVIRONMENT = new CompilationEnvironment(Set.of("minecraft"), Set.of());
    private static final ResourceLocation RARITY = new ResourceLocation("talent_editor", "common");
    private static final ResourceLocation POOL = new ResourceLocation("talent_editor", "default");
    private static final ResourceLocation TALENT = new ResourceLocation("talent_editor", "swift");
    private static final ResourceLocation COUNTER = new ResourceLocation("talent_editor", "kills");

    /**
     * counterEvent is spliced into the counter JSON without escaping; "kill" compiles, while
     * "jump" exercises the unknown-event error. The RawDefinitionSet constructor takes talents
     * before pools, not the order in which the maps are built, and its last argument is an empty
     * list.
     */
    private static RawDefinitionSet definitions(String counterEvent, boolean reversed) {
        Map<ResourceLocation, JsonObject> rarities = map(reversed, RARITY,
                "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#AAAAAA\", \"baseWeight\": 10}");
        Map<ResourceLocation, JsonObject> pools = map(reversed, POOL,
                "{\"schema\": 2, \"name\": \"Default\", \"choices\": 3, \"rarityWeights\": {\"talent_editor:common\": 1}}");
        // Two talents are built: swift is offered in the default pool with weight 2, and sturdy
        // has no offer block at all.
        Map<ResourceLocation, JsonObject> talents = map(reversed, TALENT,
                "{\"schema\": 2, \"text\": {\"name\": \"Swift\", \"description\": [\"Runs faster\"]},"
                        + " \"rarity\": \"talent_editor:common\","
                        + " \"offer\": {\"enabled\": true, \"weight\": 2, \"pools\": [\"talent_editor:default\"]}}",
                new ResourceLocation("talent_editor", "sturdy"),
                "{\"schema\": 2, \"text\": {\"name\": \"Sturdy\"}, \"rarity\": \"talent_editor:common\"}");
        Map<ResourceLocation, JsonObject> counters = map(reversed, COUNTER,
                "{\"schema\": 2, \"name\": \"Kills\", \"event\": \"" + counterEvent + "\", \"maximum\": 100}");
        return new RawDefinitionSet(rarities, talents, pools, counters, List.of());
    }

    /** Pairs of id and JSON text; reversed flips both the entry order and every object's key order. */
    private static Map<ResourceLocation, JsonObject> map(boolean reversed, Object... idsAndJson) {
        LinkedHashMap<ResourceLocation, JsonObject> result = new LinkedHashMap<>();
        // The arguments are read in id/text pairs, so an even count is assumed. With four items
        // and reversed set, index 0 reads the pair at 2 (sturdy) first, then index 2 reads the
        // pair at 0 (swift).
        for (int index = 0; index < idsAndJson.length; index += 2) {
            int at = reversed ? idsAndJson.length - 2 - index : index;
            JsonElement json = JsonParser.parseString((String) idsAndJson[at + 1]);
            // A LinkedHashMap keeps insertion order, so the reversed walk really does change
            // iteration order. The cast holds because reverseKeys returns a JsonObject for object
            // input.
            result.put((ResourceLocation) idsAndJson[at], (JsonObject) (reversed ? reverseKeys(json) : json));
        }
        return result;
    }

    /**
     * Only object keys are reordered, recursively. Arrays and primitives are returned as they are,
     * so list contents such as the description keep their order. For example,
     * {"text":{"name","description"},"rarity",...} gains rarity before text, and name moves after
     * description.
     */
    private static JsonElement reverseKeys(JsonElement element) {
        if (!element.isJsonObject()) return element;
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(element.getAsJsonObject().entrySet());
        Collections.reverse(entries);
        JsonObject result = new JsonObject();
        entries.forEach(entry -> result.add(entry.getKey(), reverseKeys(entry.getValue())));
        return result;
    }

    @Test
    void validSetBecomesTheActiveSnapshot() {
        SnapshotRepository snapshots = new SnapshotRepository();
        ActivationOutcome outcome = snapshots.apply(COMPILER.compile(definitions("kill", false), ENVIRONMENT));

        assertTrue(outcome.accepted());
        assertTrue(outcome.changed());
        RuntimeSnapshot active = snapshots.active();
        // The first accepted snapshot in a new repository carries revision 1.
        assertEquals(1L, active.revision());
        // The hash must be 64 lowercase hex characters, the length of a hex-encoded 256-bit
        // digest.
        assertTrue(active.contentHash().matches("[0-9a-f]{64}"));
        assertEquals(Set.of(RARITY), active.rarities().keySet());
        assertEquals(Set.of(POOL), active.pools().keySet());
        // Both talents are loaded, including sturdy, which has no offer.
        assertEquals(2, active.talents().size());
        assertTrue(active.talents().get(TALENT).offer().pools().contains(POOL));
        // The lowercase JSON value "kill" resolves to the KILL constant.
        assertEquals(CounterEventType.KILL, active.counters().get(COUNTER).event());
        assertFalse(snapshots.lastReport().hasErrors());
    }

    @Test
    void unknownEnumNameIsRejectedAndTheOldSnapshotStays() {
        SnapshotRepository snapshots = new SnapshotRepository();
        snapshots.apply(COMPILER.compile(definitions("kill", false), ENVIRONMENT));
        RuntimeSnapshot before = snapshots.active();

        // Only the counter's event name differs from the first set, so any rejection comes from
        // that one field.
        ActivationOutcome outcome = snapshots.apply(COMPILER.compile(definitions("jump", false), ENVIRONMENT));

        assertFalse(outcome.accepted());
        // A rejected compile must leave the exact same snapshot instance active, not a rebuilt
        // copy.
        assertSame(before, snapshots.active());
        assertEquals(1L, snapshots.lastReport().errorCount());
        // The source is the definition kind plus its id, and the path is a JSON path from that
        // definition's root.
        ValidationIssue issue = snapshots.lastReport().issues().stream()
                .filter(candidate -> candidate.severity() == ValidationSeverity.ERROR).findFirst().orElseThrow();
        assertEquals("UNKNOWN_COUNTER_EVENT", issue.code());
        assertEquals("counter talent_editor:kills", issue.source());
        assertEquals("$.event", issue.path());
    }

    @Test
    void sameContentInAnotherOrderHasTheSameHashAndKeepsTheRevision() {
        SnapshotRepository snapshots = new SnapshotRepository();
        snapshots.apply(COMPILER.compile(definitions("kill", false), ENVIRONMENT));
        String hash = snapshots.active().contentHash();

        // The hash is compared on the compiled candidate before apply, so it is the compiler that
        // ignores ordering.
        CompilationResult reordered = COMPILER.compile(definitions("kill", true), ENVIRONMENT);
        assertEquals(hash, reordered.candidate().orElseThrow().contentHash());
        ActivationOutcome outcome = snapshots.apply(reordered);

        assertTrue(outcome.accepted());
        // Equal content is accepted but counts as unchanged, and the revision is not bumped.
        assertFalse(outcome.changed());
        assertEquals(1L, snapshots.active().revision());
    }
}

/*
 * Compiles a hand-built set of map maker definitions with the builtin compiler and checks which
 * client textures and sounds the catalog gathers from the resulting snapshot. The raw set mixes
 * resources players can meet with ones they can't: a disabled talent, a talent needing a mod the
 * environment lacks, and an item whose use is disabled. Two talents share one icon and one acquire
 * sound, so the expected list also shows each resource listed once, textures before sounds and ids
 * sorted within each kind.
 */
package com.belmeza.talenteditor.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmeza.talenteditor.compile.CompilationEnvironment;
import com.belmeza.talenteditor.compile.CompilationResult;
import com.belmeza.talenteditor.compile.RawDefinitionSet;
import com.belmeza.talenteditor.compile.TalentCompiler;
import com.belmeza.talenteditor.resource.ClientResourceRequirement.Kind;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The textures and sounds clients are asked for, gathered from a snapshot compiled from a map maker's JSON. */
class ClientResourceRequirementCatalogTest {
    private static final String SOUND = "{\"type\": \"play_sound\", \"sound\": \"%s\"}";

    @Test
    void onlyWhatPlayersCanMeetIsRequiredOnceSortedByKindThenId() {
        RawDefinitionSet raw = RawDefinitionSet.empty()
                .withRarity(id("common"), json("{\"schema\": 2, \"name\": \"Common\", \"color\": \"#A0A0A0\"}"), "mymap")
                .withTalent(id("a"), talent("\"icon\": \"mymap:textures/shared.png\", \"onAcquire\": [" + sound("mymap:acquire")
                        + "], \"triggers\": [{\"event\": \"talent_editor:interact_entity\", \"actions\": [{\"type\": \"play_sound\","
                        + " \"sound\": \"mymap:greet\", \"enabledWhen\": {\"type\": \"always\"}}]}]"), "mymap")
                .withTalent(id("b"), talent("\"icon\": \"mymap:textures/shared.png\", \"onAcquire\": [" + sound("mymap:acquire") + "]"), "mymap")
                .withTalent(id("off"), talent("\"enabled\": false, \"icon\": \"mymap:textures/off.png\""), "mymap")
                .withTalent(id("modded"), talent("\"requiredMods\": [\"absentmod\"], \"icon\": \"mymap:textures/modded.png\""), "mymap")
                .withLayout(id("book"), json("{\"schema\": 2, \"priority\": 5, \"background\": \"mymap:textures/bg.png\", \"pages\": [{\"id\":"
                        + " \"first\", \"background\": \"mymap:textures/page.png\", \"slots\": [{\"id\": \"s\", \"x\": 0, \"y\": 0,"
                        + " \"width\": 60, \"height\": 40, \"iconSize\": 24}]}]}"), "mymap")
                .withConfiguredItem(id("horn"), json("{\"schema\": 2, \"name\": \"Horn\", \"use\": {\"enabled\": true, \"actions\": ["
                        + sound("mymap:horn") + "]}}"), "mymap")
                .withConfiguredItem(id("mute"), json("{\"schema\": 2, \"name\": \"Mute\", \"use\": {\"enabled\": false, \"actions\": ["
                        + sound("mymap:mute") + "]}}"), "mymap");
        // The environment's first set holds only minecraft, so absentmod, which the modded talent
        // requires, is not among its names.
        CompilationResult compiled = TalentCompiler.withBuiltins().compile(raw, new CompilationEnvironment(Set.of("minecraft"), Set.of()));

        // If compilation yields no candidate, the failure message carries the report's issues, so
        // a broken JSON string in this test shows why.
        ClientResourceRequirementCatalog.Result result = ClientResourceRequirementCatalog.from(compiled.candidate().orElseThrow(
                () -> new AssertionError(compiled.report().issues().toString())));
        // Left out are off.png (talent disabled), modded.png (mod absent) and the mute sound (use
        // disabled). shared.png and acquire appear once although talents a and b both use them;
        // bg.png sorts before page.png before shared.png, and acquire before greet before horn.
        assertEquals(List.of(
                new ClientResourceRequirement(Kind.TEXTURE, id("textures/bg.png")),
                new ClientResourceRequirement(Kind.TEXTURE, id("textures/page.png")),
                new ClientResourceRequirement(Kind.TEXTURE, id("textures/shared.png")),
                new ClientResourceRequirement(Kind.SOUND, id("acquire")),
                new ClientResourceRequirement(Kind.SOUND, id("greet")),
                new ClientResourceRequirement(Kind.SOUND, id("horn"))), result.requirements());
        // Nothing was cut off, and the counts match the three textures and three sounds listed.
        assertEquals(List.of(false, 3L, 3L), List.of(result.truncated(), result.textureCount(), result.soundCount()));
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("mymap", path);
    }

    private static String sound(String id) {
        return SOUND.formatted(id);
    }

    /**
     * Wraps the given fields in a talent carrying everything the talents here share: schema 2,
     * name T and the common rarity defined above.
     */
    private static JsonObject talent(String fields) {
        return json("{\"schema\": 2, \"text\": {\"name\": \"T\"}, \"rarity\": \"mymap:common\", " + fields + "}");
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}

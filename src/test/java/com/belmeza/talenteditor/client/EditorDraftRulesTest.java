package com.belmeza.talenteditor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** What the edit screens' drafts write back when a loaded definition is saved, and the one-line text fields. */
class EditorDraftRulesTest {
    @Test
    void multiLineTextShownOnOneLineComesBackAsTyped() {
        for (String text : List.of("first\nsecond", "C:\\new\\tab", "ends with \\", "a\\\nb", "")) {
            String field = EditorTextEscapes.encodeMultiline(text);
            assertEquals(-1, field.indexOf('\n'), field);
            assertEquals(text, EditorTextEscapes.decodeMultiline(field), field);
        }
        // Typed by hand: an escape the field does not know, and a lone trailing backslash, are kept as typed.
        assertEquals("tab\\t\nend\\", EditorTextEscapes.decodeMultiline("tab\\t\\nend\\"));
    }

    @Test
    void savingALoadedDefinitionKeepsWhatTheFormDoesNotShow() {
        // A configured item whose name is translated and whose description lines are styled: only the edited line changes.
        ConfiguredItemDraft item = ConfiguredItemDraft.parse("{\"schema\": 2, \"name\": {\"translation\": \"item.mymap.coin\"},"
                + " \"description\": [{\"translation\": \"item.mymap.coin.lore\", \"color\": \"#FFAA00\"},"
                + " {\"literal\": \"Shiny\", \"italic\": true}, \"C:\\\\coins\\\\new\"]}");
        String field = item.descriptionEditorText();
        JsonObject saved = JsonParser.parseString(item.toJson(item.name(), field.replace("Shiny", "Dull"), true, 5, false, true,
                false, List.of(), List.of())).getAsJsonObject();
        assertEquals(JsonParser.parseString("{\"translation\": \"item.mymap.coin\"}"), saved.get("name"));
        assertEquals(JsonParser.parseString("[{\"translation\": \"item.mymap.coin.lore\", \"color\": \"#FFAA00\"},"
                + " {\"literal\": \"Dull\", \"italic\": true}, \"C:\\\\coins\\\\new\"]"), saved.get("description"));

        // A pool written before duplicatePolicy existed (excludeOwned false refunds a token), saved as the pool screen
        // does: its policy and pity settings stay.
        PoolDraft pool = PoolDraft.parse("{\"schema\": 2, \"name\": \"Deep\", \"excludeOwned\": false,"
                + " \"pityRarity\": \"mymap:rare\", \"pityAfter\": 4, \"rarityWeights\": {\"mymap:rare\": 2}}");
        JsonObject poolSaved = JsonParser.parseString(PoolDraft.parse(pool.snapshot()).toJson(pool.name(), true, 3, 1, 24, 64,
                pool.rarityWeights(), pool.advanced())).getAsJsonObject();
        assertEquals(List.of("refund_token", "false", "mymap:rare", "4"), List.of(poolSaved.get("duplicatePolicy").getAsString(),
                poolSaved.get("excludeOwned").getAsString(), poolSaved.get("pityRarity").getAsString(),
                poolSaved.get("pityAfter").getAsString()));
        assertEquals(Map.of(new ResourceLocation("mymap", "rare"), 2.0D), PoolDraft.parse(poolSaved.toString()).rarityWeights());
    }

    @Test
    void aTranslatedNameSavedUnchangedStaysTranslated() {
        JsonObject name = JsonParser.parseString("{\"translation\": \"mymap.deep\"}").getAsJsonObject();
        String json = "{\"schema\": 2, \"name\": " + name + "}";
        PoolDraft pool = PoolDraft.parse(json);
        assertEquals(name, JsonParser.parseString(pool.toJson(pool.name(), true, 3, 1, 24, 64, pool.rarityWeights(),
                pool.advanced())).getAsJsonObject().get("name"));
        RarityDraft rarity = RarityDraft.parse(json);
        assertEquals(name, JsonParser.parseString(rarity.toJson(rarity.name(), true, "#FFFFFF", 0, true, 1.0D))
                .getAsJsonObject().get("name"));
        CounterDraft counter = CounterDraft.parse(json);
        assertEquals(name, JsonParser.parseString(counter.toJson(counter.name(), true, counter.event(), 1L, 10L, 0, 20,
                counter.resetSettings(), counter.metadataSettings(), List.of(), List.of(), counter.filters()))
                .getAsJsonObject().get("name"));
    }
}

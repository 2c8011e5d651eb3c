/*
 * Holds a talent-book layout definition as a Gson JSON tree, reading typed settings, slots and
 * pages from it with defaults for absent or unreadable values. toJson writes the editor's values
 * onto a deep copy of that tree and keeps keys it does not edit, such as drawUi and bookUi, so
 * their content reaches the output unchanged. SlotDraft and PageDraft are the editable values that
 * toJson writes back in the same shape that parseSlots and pages read.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belmeza.talenteditor.compile.UiDocumentCodec;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.domain.UiDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

final class LayoutDraft {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * No method in this class modifies root; toJson edits a deep copy, so one draft can be
     * serialised many times.
     */
    private final JsonObject root;

    private LayoutDraft(JsonObject root) { this.root = root; }

    static LayoutDraft create() {
        var root = new JsonObject();
        root.addProperty("schema", 2);
        return new LayoutDraft(root);
    }

    static LayoutDraft parse(String json) {
        var parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Layout definition must be an object");
        return new LayoutDraft(parsed.getAsJsonObject().deepCopy());
    }

    /**
     * The flag chooses the drawUi or bookUi member; its raw JSON text goes to UiDocumentCodec
     * together with the same flag, and an absent member gives an empty result.
     */
    Optional<UiDocument> ui(boolean draw) {
        var key = draw ? "drawUi" : "bookUi";
        return root.has(key) ? Optional.of(UiDocumentCodec.read(root.get(key).toString(), draw)) : Optional.empty();
    }

    /**
     * Each accessor returns its default when the key is missing or its value cannot be converted,
     * e.g. "columns": "abc" yields 2.
     */
    boolean enabled() { return bool("enabled", true); }
    int priority() { return integer("priority", 0); }
    String background() { return string("background", ""); }
    int panelPercent() { return integer("panelPercent", 60); }
    int columns() { return integer("columns", 2); }
    int rows() { return integer("rows", 3); }
    int slotWidth() { return integer("slotWidth", 120); }
    int slotHeight() { return integer("slotHeight", 56); }
    int iconSize() { return integer("iconSize", 48); }
    boolean showGeneratedEffects() { return bool("showGeneratedEffects", true); }
    /**
     * Compact single-line JSON of the unedited root, unlike the pretty-printed toJson output.
     */
    String snapshot() { return root.toString(); }

    List<SlotDraft> slots() {
        // A missing or non-array "slots" member both give an empty list.
        return root.has("slots") && root.get("slots").isJsonArray() ? parseSlots(root.getAsJsonArray("slots")) : List.of();
    }

    List<PageDraft> pages() {
        if (!root.has("pages") || !root.get("pages").isJsonArray()) return List.of();
        var result = new ArrayList<PageDraft>();
        var pages = root.getAsJsonArray("pages");
        for (var index = 0; index < pages.size(); index++) {
            if (!pages.get(index).isJsonObject()) continue;
            var page = pages.get(index).getAsJsonObject();
            // A page is skipped only if its own id or background cannot be read as a string; bad
            // slots inside it are dropped one by one in parseSlots.
            try {
                // The fallback id uses the array index, counting skipped entries, so a third entry
                // without an id becomes "page_2".
                var id = page.has("id") ? page.get("id").getAsString() : "page_" + index;
                var background = page.has("background") ? page.get("background").getAsString() : "";
                var slots = page.has("slots") && page.get("slots").isJsonArray()
                        ? parseSlots(page.getAsJsonArray("slots")) : List.<SlotDraft>of();
                result.add(new PageDraft(id, background, slots));
            } catch (RuntimeException ignored) {
                // Malformed pages are skipped.
            }
        }
        return List.copyOf(result);
    }

    /**
     * Missing fields fall back to position 0,0, size 58×30, icon size 16 and no talent; a missing
     * id becomes "slot_" plus the array index.
     */
    private static List<SlotDraft> parseSlots(JsonArray slots) {
        var result = new ArrayList<SlotDraft>();
        for (var index = 0; index < slots.size(); index++) {
            if (!slots.get(index).isJsonObject()) continue;
            var slot = slots.get(index).getAsJsonObject();
            try {
                result.add(new SlotDraft(
                        slot.has("id") ? slot.get("id").getAsString() : "slot_" + index,
                        slot.has("x") ? slot.get("x").getAsInt() : 0,
                        slot.has("y") ? slot.get("y").getAsInt() : 0,
                        slot.has("width") ? slot.get("width").getAsInt() : 58,
                        slot.has("height") ? slot.get("height").getAsInt() : 30,
                        slot.has("iconSize") ? slot.get("iconSize").getAsInt() : 16,
                        slot.has("talent") ? slot.get("talent").getAsString() : ""));
            } catch (RuntimeException ignored) {
                // Malformed slots are skipped.
            }
        }
        return List.copyOf(result);
    }

    String toJson(boolean enabled, int priority, String background, int panelPercent, int columns,
                  int rows, int slotWidth, int slotHeight, int iconSize, boolean showGeneratedEffects,
                  List<SlotDraft> slots, List<PageDraft> pages) {
        var next = root.deepCopy();
        // Schema is always set to 2, overwriting any value carried over from the parsed tree.
        next.addProperty("schema", 2);
        next.addProperty("enabled", enabled);
        next.addProperty("priority", priority);
        // A blank background removes the key, so background() reads it back as "".
        if (background.isBlank()) next.remove("background"); else next.addProperty("background", background);
        next.addProperty("panelPercent", panelPercent);
        next.addProperty("columns", columns);
        next.addProperty("rows", rows);
        next.addProperty("slotWidth", slotWidth);
        next.addProperty("slotHeight", slotHeight);
        next.addProperty("iconSize", iconSize);
        next.addProperty("showGeneratedEffects", showGeneratedEffects);
        // An empty list removes the key rather than writing [], and slots() reads that back as an
        // empty list.
        if (slots.isEmpty()) next.remove("slots"); else {
            var array = new JsonArray();
            for (var slot : slots) {
                var value = new JsonObject();
                value.addProperty("id", slot.id());
                value.addProperty("x", slot.x());
                value.addProperty("y", slot.y());
                value.addProperty("width", slot.width());
                value.addProperty("height", slot.height());
                value.addProperty("iconSize", slot.iconSize());
                // Blank talents are omitted; parseSlots restores them as "".
                if (!slot.talent().isBlank()) value.addProperty("talent", slot.talent());
                array.add(value);
            }
            next.add("slots", array);
        }
        if (pages.isEmpty()) next.remove("pages"); else {
            var array = new JsonArray();
            for (var page : pages) {
                var value = new JsonObject();
                value.addProperty("id", page.id());
                if (!page.background().isBlank()) value.addProperty("background", page.background());
                var pageSlots = new JsonArray();
                for (var slot : page.slots()) {
                    var slotValue = new JsonObject();
                    slotValue.addProperty("id", slot.id());
                    slotValue.addProperty("x", slot.x());
                    slotValue.addProperty("y", slot.y());
                    slotValue.addProperty("width", slot.width());
                    slotValue.addProperty("height", slot.height());
                    slotValue.addProperty("iconSize", slot.iconSize());
                    if (!slot.talent().isBlank()) slotValue.addProperty("talent", slot.talent());
                    pageSlots.add(slotValue);
                }
                // Page slot arrays are written even when empty, unlike the top-level list.
                value.add("slots", pageSlots);
                array.add(value);
            }
            next.add("pages", array);
        }
        return GSON.toJson(next);
    }

    private boolean bool(String key, boolean fallback) {
        // Any conversion error from getAsBoolean falls back instead of propagating.
        try { return root.has(key) ? root.get(key).getAsBoolean() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private int integer(String key, int fallback) {
        try { return root.has(key) ? root.get(key).getAsInt() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private String string(String key, String fallback) {
        try { return root.has(key) ? root.get(key).getAsString() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }


    record SlotDraft(String id, int x, int y, int width, int height, int iconSize, String talent) {
        /**
         * A null talent is stored as "", so later isBlank checks need no null test.
         */
        SlotDraft { talent = talent == null ? "" : talent; }

        /**
         * Builds a slot with no talent, as LayoutContentSlots does for generated slots.
         */
        SlotDraft(String id, int x, int y, int width, int height, int iconSize) {
            this(id, x, y, width, height, iconSize, "");
        }

        /**
         * Keeps id and talent while replacing position and size.
         */
        SlotDraft withGeometry(int x, int y, int width, int height, int iconSize) {
            return new SlotDraft(id, x, y, width, height, iconSize, talent);
        }

        /**
         * Keeps id and geometry; null here also becomes "".
         */
        SlotDraft withTalent(String talent) {
            return new SlotDraft(id, x, y, width, height, iconSize, talent);
        }

        /**
         * A blank talent maps to an empty Optional; any other string is passed to ResourceLocation
         * as it stands.
         */
        TalentBookLayoutDefinition.SlotDefinition definition() {
            return new TalentBookLayoutDefinition.SlotDefinition(
                    id, x, y, width, height, iconSize,
                    talent.isBlank() ? Optional.empty() : Optional.of(new ResourceLocation(talent)));
        }
    }

    record PageDraft(String id, String background, List<SlotDraft> slots) {
        /**
         * Null background becomes "" and slots are copied into an unmodifiable list, so later
         * changes to the caller's list do not reach the page.
         */
        PageDraft {
            background = background == null ? "" : background;
            slots = slots == null ? List.of() : List.copyOf(slots);
        }
    }
}

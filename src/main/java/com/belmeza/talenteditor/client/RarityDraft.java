/*
 * Holds a deep copy of a rarity JSON object and reads it through lenient getters that fall back to
 * defaults when a key is missing or of the wrong type. toJson writes the edited fields back into
 * that same object and leaves every other key as it was. create() builds defaults and parse()
 * accepts only an object root. Colors parse from 6 or 8 hex digits and are formatted back to 6
 * digits when alpha is FF.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/** JSON-backed rarity draft that keeps fields it does not edit. */
public final class RarityDraft {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final JsonObject root;

    /**
     * toJson writes into root, so a snapshot taken after it reflects the written values.
     */
    String snapshot() { return root.toString(); }

    /**
     * The deep copy keeps later edits from reaching the caller's object, and the caller's edits
     * from reaching this draft.
     */
    private RarityDraft(JsonObject root) { this.root = root.deepCopy(); }

    public static RarityDraft create() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 2);
        root.addProperty("enabled", true);
        root.addProperty("name", "");
        root.addProperty("color", "#A0A0A0");
        root.addProperty("order", 0);
        root.addProperty("offerable", true);
        root.addProperty("baseWeight", 1.0);
        return new RarityDraft(root);
    }

    public static RarityDraft parse(String json) {
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Rarity root must be an object");
        return new RarityDraft(parsed.getAsJsonObject());
    }

    /**
     * A string name is returned as is. An object name yields its non-blank "literal" or else its
     * "translation", e.g. {"translation":"x"} gives "x". Any other shape gives "".
     */
    public String name() {
        JsonElement name = root.get("name");
        if (name == null) return "";
        if (name.isJsonPrimitive() && name.getAsJsonPrimitive().isString()) return name.getAsString();
        if (!name.isJsonObject()) return "";
        JsonObject localized = name.getAsJsonObject();
        String literal = string(localized, "literal");
        return literal.isBlank() ? string(localized, "translation") : literal;
    }

    public boolean enabled() { return booleanValue(root, "enabled", true); }

    /**
     * A numeric color is formatted as hex, e.g. 16711680 gives "#00FF0000". Other primitives
     * return their text, and shapes whose text read throws give the default.
     */
    public String color() {
        JsonElement color = root.get("color");
        if (color == null) return "#A0A0A0";
        try {
            if (color.isJsonPrimitive() && color.getAsJsonPrimitive().isNumber())
                return formatColor(color.getAsInt());
            return color.getAsString();
        } catch (RuntimeException ignored) {
            return "#A0A0A0";
        }
    }

    public int order() { return integer(root, "order", 0); }

    public boolean offerable() { return booleanValue(root, "offerable", true); }

    public double baseWeight() { return decimal(root, "baseWeight", 1.0); }

    /** Keeps an object-shaped name and writes the color in normalized hex form when it parses. */
    public String toJson(String displayName, boolean enabled, String color,
            int order, boolean offerable, double baseWeight) {
        root.addProperty("schema", 2);
        JsonElement existingName = root.get("name");
        // An object-shaped name keeps its other keys, and only "literal" is replaced, when the
        // shown name was changed.
        if (existingName != null && existingName.isJsonObject()) {
            // name() may return the "translation" key, so an unchanged translated name does not
            // gain a copied "literal".
            if (!displayName.equals(name())) existingName.getAsJsonObject().addProperty("literal", displayName);
        } else root.addProperty("name", displayName);
        root.addProperty("enabled", enabled);
        root.addProperty("color", normalizeColor(color));
        root.addProperty("order", order);
        root.addProperty("offerable", offerable);
        root.addProperty("baseWeight", baseWeight);
        return GSON.toJson(root);
    }

    /**
     * e.g. " #ff8800 " strips to "FF8800", gains alpha "FF", and parses as a long because eight
     * digits can exceed int range, then narrows to int. "#F80" fails both patterns and gives null.
     */
    public static Integer tryParseColor(String value) {
        String raw = value.strip().toUpperCase(Locale.ROOT);
        if (raw.startsWith("#")) raw = raw.substring(1);
        if (raw.matches("[0-9A-F]{6}")) raw = "FF" + raw;
        if (!raw.matches("[0-9A-F]{8}")) return null;
        try { return (int) Long.parseLong(raw, 16); }
        catch (NumberFormatException ignored) { return null; }
    }

    /**
     * e.g. 0xFFFF8800 gives "#FF8800", and alpha 0x80 keeps all eight digits as "#80FF8800".
     */
    public static String formatColor(int color) {
        if (color >>> 24 == 0xFF) return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
        return String.format(Locale.ROOT, "#%08X", color);
    }

    private static String normalizeColor(String value) {
        Integer color = tryParseColor(value);
        // Text that does not parse is kept, stripped, and not rejected.
        return color == null ? value.strip() : formatColor(color);
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        try { return element != null && element.isJsonPrimitive() ? element.getAsString() : ""; }
        catch (RuntimeException ignored) { return ""; }
    }

    /**
     * As in decimal and booleanValue, the fallback covers a missing key and any element whose
     * conversion throws, such as "order": "high" or a JSON null.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        try { return element == null ? fallback : element.getAsInt(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static double decimal(JsonObject object, String key, double fallback) {
        JsonElement element = object.get(key);
        try { return element == null ? fallback : element.getAsDouble(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        try { return element == null ? fallback : element.getAsBoolean(); }
        catch (RuntimeException ignored) { return fallback; }
    }
}

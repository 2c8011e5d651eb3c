/*
 * Reads typed values out of Gson JSON objects for the compile step. Every problem goes to a shared
 * ValidationReport.Builder instead of being thrown, and the reader hands back a fallback so
 * decoding can continue past a bad field. Each reader takes a source name and a JSON path. child
 * builds the dotted path of the offending field, and list readers append "[index]" to it. The
 * higher-level readers are built from the basic ones: requiredId and optionalId go through string
 * and then parseId, idList and stringList go through array, and localizedText uses knownKeys,
 * string, bool and color.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.belmeza.talenteditor.domain.LocalizedText;
import com.belmeza.talenteditor.validation.ValidationReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class JsonAccess {
    private JsonAccess() {
    }

    /**
     * Reports each key of the object that is missing from allowed, at that key's own path.
     * Unlisted keys are only flagged, not removed, so callers still read the listed keys normally.
     * An empty allowed set flags every key.
     */
    static void knownKeys(JsonObject object, Set<String> allowed, String source, String path,
                          ValidationReport.Builder report) {
        for (String key : object.keySet()) {
            if (!allowed.contains(key)) {
                report.error("UNKNOWN_FIELD", source, child(path, key), "Unknown field '" + key + "'");
            }
        }
    }

    /**
     * An absent key returns fallback without a report. A present value that is not a JSON boolean,
     * such as the string "true" or an explicit JSON null (a JsonNull element rather than a Java
     * null), is reported and also yields fallback.
     */
    static boolean bool(JsonObject object, String key, boolean fallback, String source, String path,
                        ValidationReport.Builder report) {
        JsonElement value = object.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        report.error("EXPECTED_BOOLEAN", source, child(path, key), "Expected a boolean");
        return fallback;
    }

    /**
     * The required flag adds two checks: a missing key reports REQUIRED_FIELD, and a
     * whitespace-only string reports BLANK_STRING; both return fallback. When not required, blank
     * strings pass through unchanged. Numbers and booleans are not converted to text; they are
     * reported as EXPECTED_STRING.
     */
    static String string(JsonObject object, String key, String fallback, boolean required, String source,
                         String path, ValidationReport.Builder report) {
        JsonElement value = object.get(key);
        if (value == null) {
            if (required) {
                report.error("REQUIRED_FIELD", source, child(path, key), "Required field is missing");
            }
            return fallback;
        }
        if (value instanceof JsonPrimitive primitive && primitive.isString()) {
            String result = primitive.getAsString();
            if (required && result.isBlank()) {
                report.error("BLANK_STRING", source, child(path, key), "Value must not be blank");
                return fallback;
            }
            return result;
        }
        report.error("EXPECTED_STRING", source, child(path, key), "Expected a string");
        return fallback;
    }

    /**
     * The number is read as a double so that fractional and out-of-range inputs can be rejected
     * before it is narrowed to int.
     */
    static int integer(JsonObject object, String key, int fallback, int min, int max, String source,
                       String path, ValidationReport.Builder report) {
        JsonElement value = object.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof JsonPrimitive primitive && primitive.isNumber()) {
            try {
                double raw = primitive.getAsDouble();
                // Only finite whole values inside min..max pass. For example, 3.0 passes and
                // returns 3, while 3.5 fails because rint gives 4.0. Because min and max are ints,
                // any value that passes fits in an int, so the cast below cannot wrap.
                if (!Double.isFinite(raw) || raw != Math.rint(raw) || raw < min || raw > max) {
                    report.error("INTEGER_RANGE", source, child(path, key),
                            "Expected an integer in range " + min + ".." + max);
                    return fallback;
                }
                return (int) raw;
            } catch (RuntimeException exception) {
                report.error("EXPECTED_INTEGER", source, child(path, key), "Expected an integer");
                return fallback;
            }
        }
        report.error("EXPECTED_INTEGER", source, child(path, key), "Expected an integer");
        return fallback;
    }

    /**
     * Unlike integer, this reads through getAsLong, so large whole numbers keep full long
     * precision instead of passing through a double.
     */
    static long longInteger(JsonObject object, String key, long fallback, long min, long max, String source,
                            String path, ValidationReport.Builder report) {
        JsonElement value = object.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof JsonPrimitive primitive && primitive.isNumber()) {
            try {
                long result = primitive.getAsLong();
                // The check on the number's text accepts only an optional minus sign followed by
                // digits. It rejects forms such as 2.5 or 1e3 whatever getAsLong returned for
                // them.
                if (!primitive.getAsString().matches("-?[0-9]+") || result < min || result > max) {
                    report.error("INTEGER_RANGE", source, child(path, key),
                            "Expected an integer in range " + min + ".." + max);
                    return fallback;
                }
                return result;
            } catch (RuntimeException exception) {
                report.error("EXPECTED_INTEGER", source, child(path, key), "Expected an integer");
                return fallback;
            }
        }
        report.error("EXPECTED_INTEGER", source, child(path, key), "Expected an integer");
        return fallback;
    }

    /**
     * The range is inclusive at both ends. NaN and infinities are rejected even if min or max is
     * infinite.
     */
    static double decimal(JsonObject object, String key, double fallback, double min, double max, String source,
                          String path, ValidationReport.Builder report) {
        JsonElement value = object.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof JsonPrimitive primitive && primitive.isNumber()) {
            try {
                double result = primitive.getAsDouble();
                if (!Double.isFinite(result) || result < min || result > max) {
                    report.error("NUMBER_RANGE", source, child(path, key),
                            "Expected a finite number in range " + min + ".." + max);
                    return fallback;
                }
                return result;
            } catch (RuntimeException exception) {
                report.error("EXPECTED_NUMBER", source, child(path, key), "Expected a number");
                return fallback;
            }
        }
        report.error("EXPECTED_NUMBER", source, child(path, key), "Expected a number");
        return fallback;
    }

    /**
     * Never returns null. A missing or wrong-typed value yields a fresh empty JsonObject, so
     * callers can keep reading from it and get their own per-field fallbacks. A present object,
     * even an empty one, is returned as it is.
     */
    static JsonObject object(JsonObject parent, String key, boolean required, String source, String path,
                             ValidationReport.Builder report) {
        JsonElement value = parent.get(key);
        if (value == null) {
            if (required) {
                report.error("REQUIRED_FIELD", source, child(path, key), "Required object is missing");
            }
            return new JsonObject();
        }
        if (!value.isJsonObject()) {
            report.error("EXPECTED_OBJECT", source, child(path, key), "Expected an object");
            return new JsonObject();
        }
        return value.getAsJsonObject();
    }

    /**
     * Same contract as object, but for arrays. A missing or non-array value becomes a fresh empty
     * JsonArray, so callers can loop over the result without a null check.
     */
    static JsonArray array(JsonObject parent, String key, boolean required, String source, String path,
                           ValidationReport.Builder report) {
        JsonElement value = parent.get(key);
        if (value == null) {
            if (required) {
                report.error("REQUIRED_FIELD", source, child(path, key), "Required array is missing");
            }
            return new JsonArray();
        }
        if (!value.isJsonArray()) {
            report.error("EXPECTED_ARRAY", source, child(path, key), "Expected an array");
            return new JsonArray();
        }
        return value.getAsJsonArray();
    }

    /**
     * The field is always treated as required. If parsing fails, the result is the identifier
     * parsed from fallback, so fallback must itself be a valid identifier, with a namespace when
     * explicitNamespace is set.
     */
    static ResourceLocation requiredId(JsonObject object, String key, String fallback, boolean explicitNamespace,
                                       String source, String path, ValidationReport.Builder report) {
        // When the key is missing or blank, raw is the fallback string itself. parseId then parses
        // the fallback, so the only error added is the REQUIRED_FIELD or BLANK_STRING one.
        String raw = string(object, key, fallback, true, source, path, report);
        ResourceLocation parsed = parseId(raw, explicitNamespace, source, child(path, key), report);
        ResourceLocation fallbackId = ResourceLocation.m_135820_(fallback);
        return parsed == null ? fallbackId : parsed;
    }

    /**
     * Returns null without a report only when the key is absent. A present value that is not a
     * string is reported by string, becomes "", and is still passed to parseId, so it can add a
     * second error.
     */
    static ResourceLocation optionalId(JsonObject object, String key, boolean explicitNamespace, String source,
                                       String path, ValidationReport.Builder report) {
        if (!object.has(key)) {
            return null;
        }
        String raw = string(object, key, "", false, source, path, report);
        return parseId(raw, explicitNamespace, source, child(path, key), report);
    }

    /**
     * The namespace check only tests for a colon, and the rest of the format is left to
     * ResourceLocation. A null from it is reported as INVALID_RESOURCE_ID. Returns null on either
     * failure.
     */
    static ResourceLocation parseId(String raw, boolean explicitNamespace, String source, String path,
                                    ValidationReport.Builder report) {
        if (explicitNamespace && !raw.contains(":")) {
            report.error("EXPLICIT_NAMESPACE_REQUIRED", source, path,
                    "Resource identifier must include a namespace");
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(raw);
        if (id == null) {
            report.error("INVALID_RESOURCE_ID", source, path, "Invalid resource identifier '" + raw + "'");
        }
        return id;
    }

    /**
     * Reads an optional array of identifier strings into an immutable list in first-seen order.
     * Invalid and non-string items are reported and skipped. A repeat is reported at its later
     * index and dropped, so ["a:b","a:b"] yields one entry and one DUPLICATE_VALUE at index [1].
     */
    static List<ResourceLocation> idList(JsonObject object, String key, boolean explicitNamespace, String source,
                                         String path, ValidationReport.Builder report) {
        JsonArray array = array(object, key, false, source, path, report);
        java.util.ArrayList<ResourceLocation> result = new java.util.ArrayList<>();
        Set<ResourceLocation> seen = new HashSet<>();
        for (int index = 0; index < array.size(); index++) {
            JsonElement element = array.get(index);
            String itemPath = child(path, key) + "[" + index + "]";
            if (element instanceof JsonPrimitive primitive && primitive.isString()) {
                ResourceLocation id = parseId(primitive.getAsString(), explicitNamespace, source, itemPath, report);
                // seen.add runs only for a non-null id, and a false result marks a repeat. Repeats
                // are compared as parsed ResourceLocation values, not as raw text.
                if (id != null && !seen.add(id)) {
                    report.error("DUPLICATE_VALUE", source, itemPath, "Duplicate resource identifier '" + id + "'");
                } else if (id != null) {
                    result.add(id);
                }
            } else {
                report.error("EXPECTED_STRING", source, itemPath, "Expected a resource identifier string");
            }
        }
        return List.copyOf(result);
    }

    /**
     * Same shape as idList for plain strings. Blank items are reported before the duplicate check,
     * so they never enter seen. Duplicates are matched by exact, case-sensitive equality.
     */
    static List<String> stringList(JsonObject object, String key, String source, String path,
                                   ValidationReport.Builder report) {
        JsonArray array = array(object, key, false, source, path, report);
        java.util.ArrayList<String> result = new java.util.ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < array.size(); index++) {
            JsonElement element = array.get(index);
            String itemPath = child(path, key) + "[" + index + "]";
            if (element instanceof JsonPrimitive primitive && primitive.isString()) {
                String value = primitive.getAsString();
                if (value.isBlank()) {
                    report.error("BLANK_STRING", source, itemPath, "Value must not be blank");
                } else if (!seen.add(value)) {
                    report.error("DUPLICATE_VALUE", source, itemPath, "Duplicate value '" + value + "'");
                } else {
                    result.add(value);
                }
            } else {
                report.error("EXPECTED_STRING", source, itemPath, "Expected a string");
            }
        }
        return List.copyOf(result);
    }

    /**
     * Accepts two forms. A bare string becomes a literal with no translation, no colour and no
     * styling. An object may carry literal, translation, color, bold and italic. Any other
     * element, including a missing one, is reported and replaced by a "?" literal, so the caller
     * always gets a value.
     */
    static LocalizedText localizedText(JsonElement value, String source, String path,
                                       ValidationReport.Builder report) {
        if (value instanceof JsonPrimitive primitive && primitive.isString()) {
            String literal = primitive.getAsString();
            // A blank bare string is reported but still returned as it is.
            if (literal.isBlank()) {
                report.error("BLANK_TEXT", source, path, "Text must not be blank");
            }
            return new LocalizedText(literal, "", null, false, false);
        }
        if (value != null && value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            knownKeys(object, Set.of("literal", "translation", "color", "bold", "italic"), source, path, report);
            String literal = string(object, "literal", "", false, source, path, report);
            String translation = string(object, "translation", "", false, source, path, report);
            // The object form needs at least one non-blank value among literal and translation;
            // giving both is allowed.
            if (literal.isBlank() && translation.isBlank()) {
                report.error("TEXT_VALUE_REQUIRED", source, path, "Either literal or translation is required");
            }
            // The colour stays null when the key is absent. A present but invalid colour becomes
            // color's fallback value, 0xFFFFFFFF.
            Integer color = object.has("color") ? color(object.get("color"), source,
                    child(path, "color"), report) : null;
            boolean bold = bool(object, "bold", false, source, path, report);
            boolean italic = bool(object, "italic", false, source, path, report);
            return new LocalizedText(literal, translation, color, bold, italic);
        }
        report.error("EXPECTED_TEXT", source, path, "Expected a string or localized text object");
        return new LocalizedText("?", "", null, false, false);
    }

    /**
     * An absent key gives an empty list. A single string or object that is not wrapped in an array
     * is accepted as a one-element list. Every array item is kept, including "?" placeholders for
     * bad items, so indices stay aligned with the input.
     */
    static List<LocalizedText> localizedTextList(JsonObject object, String key, String source, String path,
                                                 ValidationReport.Builder report) {
        JsonElement value = object.get(key);
        if (value == null) {
            return List.of();
        }
        if (!value.isJsonArray()) {
            return List.of(localizedText(value, source, child(path, key), report));
        }
        JsonArray array = value.getAsJsonArray();
        java.util.ArrayList<LocalizedText> result = new java.util.ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            result.add(localizedText(array.get(index), source, child(path, key) + "[" + index + "]", report));
        }
        return List.copyOf(result);
    }

    /**
     * A number is taken directly as a packed int. A string is trimmed, upper-cased and stripped of
     * one leading '#', and a 6-digit value gets an FF prefix before being parsed as 8 hex digits.
     * For example, "#ff8000" becomes "FF8000", then "FFFF8000", and returns 0xFFFF8000 as a
     * negative int.
     */
    static int color(JsonElement value, String source, String path, ValidationReport.Builder report) {
        if (value instanceof JsonPrimitive primitive && primitive.isNumber()) {
            try {
                return primitive.getAsInt();
            } catch (RuntimeException exception) {
                report.error("INVALID_COLOR", source, path, "Invalid numeric color");
                return 0xFFFFFFFF;
            }
        }
        if (value instanceof JsonPrimitive textPrimitive && textPrimitive.isString()) {
            String raw = textPrimitive.getAsString().trim().toUpperCase(Locale.ROOT);
            if (raw.startsWith("#")) {
                raw = raw.substring(1);
            }
            if (raw.matches("[0-9A-F]{6}")) {
                raw = "FF" + raw;
            }
            if (raw.matches("[0-9A-F]{8}")) {
                // Parsing as a long and then casting lets values with the top bit set through,
                // which Integer.parseInt would reject as out of range.
                return (int) Long.parseLong(raw, 16);
            }
        }
        // Reached for wrong types, for hex strings of other lengths such as 3 or 7 digits, and for
        // non-hex characters.
        report.error("INVALID_COLOR", source, path, "Expected #RRGGBB, #AARRGGBB, or an integer");
        return 0xFFFFFFFF;
    }

    /**
     * Joins a path and a key with a dot, e.g. ("$.a", "b") gives "$.a.b", and ("$", "b") gives
     * "$.b".
     */
    static String child(String path, String key) {
        return "$".equals(path) ? "$." + key : path + "." + key;
    }
}

/*
 * Parses and validates a JSON UI layout for one of two screens, chosen by the draw flag, into a
 * UiDocument. read takes raw text, enforces the size cap and throws on the first issue; compile
 * does the field work and only records problems in a caller-supplied report. compile walks the
 * elements array, checking each element's keys, id uniqueness, allowed type, anchor, action,
 * binding, textures and slot or offer index. It then checks the collected indices as a whole.
 * Finally it serializes the built document, with defaults filled in, to make sure it still fits
 * the wire limit.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belmeza.talenteditor.domain.UiDocument;
import com.belmeza.talenteditor.validation.ValidationReport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UiDocumentCodec {
    /**
     * Elements past this cap are reported once and never read.
     */
    public static final int MAX_ELEMENTS = 320;
    /**
     * MAX_JSON is compared with String.length(), which counts UTF-16 chars, while MAX_WIRE_BYTES
     * is compared with the UTF-8 byte count; both are 262,144.
     */
    public static final int MAX_JSON = 256 * 1024;
    public static final int MAX_WIRE_BYTES = 256 * 1024;
    private static final Gson GSON = new Gson();
    /**
     * Anchors are shared by both screens; the action and binding lists are picked by draw, with
     * the book lists used when draw is false.
     */
    public static final List<String> ANCHORS = List.of("top_left", "top_center", "top_right", "middle_left",
        "middle_center", "middle_right", "bottom_left", "bottom_center", "bottom_right");
    public static final List<String> BOOK_ACTIONS = List.of("close", "draw", "mode", "owned", "synthesis",
        "counters", "synthesize", "previous", "next");
    public static final List<String> DRAW_ACTIONS = List.of("close", "confirm", "refresh", "effects");
    public static final List<String> BOOK_BINDINGS = List.of("", "title", "summary", "page",
        "page_background");
    public static final List<String> DRAW_BINDINGS = List.of("", "title", "summary", "mechanics", "status");
    /**
     * Keys accepted on any element for both screens; nothing here ties a key to a particular
     * element type.
     */
    private static final Set<String> FIELDS = Set.of("id", "type", "anchor", "x", "y", "width", "height",
        "opacity", "color", "hoverColor", "textColor", "texture", "hoverTexture", "text", "binding", "action",
        "target", "index", "textScale", "iconSize", "iconX", "iconY", "textX", "textY", "rarityY", "bodyY",
        "align", "buttonStyle", "label", "locked");

    private UiDocumentCodec() {}

    /**
     * Gson serializes the document reflectively; compile uses this to measure the size after
     * defaults are applied.
     */
    public static JsonObject toJson(UiDocument doc) {
        return GSON.toJsonTree(doc).getAsJsonObject();
    }

    /**
     * Throws IllegalArgumentException for oversized text, a non-object root or any reported error;
     * malformed JSON surfaces as Gson's own parse exception.
     */
    public static UiDocument read(String json, boolean draw) {
        // Checked before parsing so oversized input is never parsed.
        if (json.length() > MAX_JSON) {
            throw new IllegalArgumentException("UI document is too large");
        }

        final var root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("UI document must be an object");
        }

        // Each call gets a fresh report, and issue 0 becomes the message; a clashing id on the
        // fourth element, for example, gives "$.elements[3].id: Invalid or duplicate element ID".
        final var report = ValidationReport.builder();
        final var result = compile(root.getAsJsonObject(), draw, "ui", "$", report);
        final var validation = report.build();
        if (validation.hasErrors()) {
            throw new IllegalArgumentException(validation.issues().get(0).path() + ": "
                + validation.issues().get(0).message());
        }

        return result;
    }

    public static UiDocument compile(JsonObject json, boolean draw, String source,
        String path, ValidationReport.Builder report) {
        JsonAccess.knownKeys(json, Set.of("width", "height", "backdrop", "elements"), source, path, report);
        final int width = JsonAccess.integer(json, "width", 480, 240, 4096, source, path, report);
        final int height = JsonAccess.integer(json, "height", 270, 135, 4096, source, path, report);
        // Backdrop accepts any int, so ARGB values with a high alpha byte, which are negative as
        // ints like the default 0xA0101420, pass the range check.
        final int backdrop = JsonAccess.integer(json, "backdrop", 0xA0101420, Integer.MIN_VALUE,
            Integer.MAX_VALUE, source, path, report);
        final var array = JsonAccess.array(json, "elements", true, source, path, report);
        // An oversized array is one error. The loop below then stops at MAX_ELEMENTS, so elements
        // beyond it are neither validated nor kept.
        if (array.size() > MAX_ELEMENTS) {
            report.error("UI_LIMIT", source, path, "At most " + MAX_ELEMENTS + " UI elements are allowed");
        }

        final var elements = new ArrayList<UiDocument.Element>();
        // ids catches repeated element ids; indices collects slot and offer indices for the
        // duplicate and contiguity checks after the loop.
        final var ids = new HashSet<String>();
        final var indices = new HashSet<Integer>();
        for (int i = 0; i < Math.min(array.size(), MAX_ELEMENTS); i++) {
            final var elementPath = path + ".elements[" + i + "]";
            // A non-object entry is reported and skipped, so the output can have fewer elements
            // than the array.
            if (!array.get(i).isJsonObject()) {
                report.error("EXPECTED_OBJECT", source, elementPath, "Expected an element object");
                continue;
            }

            final var element = array.get(i).getAsJsonObject();
            JsonAccess.knownKeys(element, FIELDS, source, elementPath, report);
            // A missing id defaults to element_<i>, so an explicit "element_2" on element 0
            // clashes with element 2 if that one has no id. ids.add returns false on a repeat,
            // which flags the second use, and the bad id is still stored.
            final var id = str(element, "id", "element_" + i, 64, source, elementPath, report);
            if (!id.matches("[a-z0-9_.-]{1,64}") || !ids.add(id)) {
                report.error("UI_ID", source, elementPath + ".id", "Invalid or duplicate element ID");
            }

            // Type choices differ by screen: slot and details are book-only, and offer is
            // draw-only.
            final var type = choice(element, "type", "panel",
                draw ? List.of("panel", "image", "text", "button", "offer")
                    : List.of("panel", "image", "text", "button", "slot", "details"),
                source, elementPath, report);
            final var anchor = choice(element, "anchor", "top_left", ANCHORS, source, elementPath, report);
            final var action = choice(element, "action", "close",
                draw ? DRAW_ACTIONS : BOOK_ACTIONS, source, elementPath, report);
            final var binding = choice(element, "binding", "",
                draw ? DRAW_BINDINGS : BOOK_BINDINGS, source, elementPath, report);
            final var texture = texture(element, "texture", source, elementPath, report);
            final var hover = texture(element, "hoverTexture", source, elementPath, report);
            // A non-blank target must parse as an id; the parse result is discarded and the raw
            // string is stored.
            final var target = str(element, "target", "", 256, source, elementPath, report);
            if (!target.isBlank()) {
                JsonAccess.parseId(target, true, source, elementPath + ".target", report);
            }

            // The index range is 0 to 4 on the draw screen and 0 to 255 on the book screen. Only
            // slot and offer elements register their index, so other types may repeat index 0
            // freely.
            final int index = JsonAccess.integer(element, "index", 0, 0, draw ? 4 : 255,
                source, elementPath, report);
            if ((type.equals("slot") || type.equals("offer")) && !indices.add(index)) {
                report.error("UI_INDEX", source, elementPath, "Duplicate slot/offer index");
            }

            // Argument order must match the UiDocument.Element constructor; each field's default
            // and range are applied inline here.
            elements.add(new UiDocument.Element(id, type, anchor,
                number(element, "x", 0, -4096, 4096, source, elementPath, report),
                number(element, "y", 0, -4096, 4096, source, elementPath, report),
                number(element, "width", 100, 4, 4096, source, elementPath, report),
                number(element, "height", 24, 4, 4096, source, elementPath, report),
                JsonAccess.decimal(element, "opacity", 1.0, 0.0, 1.0, source, elementPath, report),
                number(element, "color", 0xB0223044, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    source, elementPath, report),
                number(element, "hoverColor", 0xD04A7098, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    source, elementPath, report),
                number(element, "textColor", 0xFFFFFFFF, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    source, elementPath, report),
                texture, hover, str(element, "text", "", 2048, source, elementPath, report),
                binding, action, target, index,
                JsonAccess.decimal(element, "textScale", 1.0, 0.5, 3.0, source, elementPath, report),
                number(element, "iconSize", 16, 0, 128, source, elementPath, report),
                number(element, "iconX", 4, -4096, 4096, source, elementPath, report),
                number(element, "iconY", 4, -4096, 4096, source, elementPath, report),
                number(element, "textX", 4, -4096, 4096, source, elementPath, report),
                number(element, "textY", 4, -4096, 4096, source, elementPath, report),
                number(element, "rarityY", 18, -4096, 4096, source, elementPath, report),
                number(element, "bodyY", 34, 0, 4096, source, elementPath, report),
                choice(element, "align", "left", List.of("left", "center", "right"),
                    source, elementPath, report),
                choice(element, "buttonStyle", "custom", List.of("custom", "vanilla"),
                    source, elementPath, report),
                str(element, "label", "", 128, source, elementPath, report),
                JsonAccess.bool(element, "locked", false, source, elementPath, report)));
        }

        // The draw screen needs five distinct offer indices, the book screen at least one slot
        // index.
        final int required = draw ? 5 : 1;
        if (indices.size() < required) {
            report.error("UI_SLOTS", source, path, "Provide " + (draw ? "all five offer modules" : "at least one talent slot"));
        }
        // Each number from 0 to size - 1 that is absent yields its own error. For example, indices
        // {0, 1, 3} have size 3 with 2 missing, giving one error, and {1, 2} gives one error for
        // 0.
        for (int i = 0; i < indices.size(); i++) {
            if (!indices.contains(i)) {
                report.error("UI_INDEX", source, path, "Slot indices must be contiguous starting at zero");
            }
        }

        final var document = new UiDocument(width, height, backdrop, elements);
        // Size is measured on the re-serialized document because defaults fill every field and can
        // make it larger than the input.
        final var wireJson = toJson(document).toString();
        // Three limits are checked: the input text length, which matters when compile is called
        // without read; the output length in chars; and the output size in UTF-8 bytes. Text with
        // multibyte characters can pass the char limit yet fail the byte limit.
        if (json.toString().length() > MAX_JSON || wireJson.length() > MAX_JSON
            || wireJson.getBytes(StandardCharsets.UTF_8).length > MAX_WIRE_BYTES) {
            report.error("UI_LIMIT", source, path, "UI JSON exceeds the network limit after applying defaults");
        }
        // The document is returned even when errors were reported; callers decide through the
        // report.
        return document;
    }

    private static int number(JsonObject element, String key, int fallback, int min, int max,
        String source, String path, ValidationReport.Builder report) {
        return JsonAccess.integer(element, key, fallback, min, max, source, path, report);
    }

    /**
     * Reads a string and caps its length; an overlong value is reported and replaced by the
     * fallback rather than truncated.
     */
    private static String str(JsonObject element, String key, String fallback, int max,
        String source, String path, ValidationReport.Builder report) {
        final var result = JsonAccess.string(element, key, fallback, false, source, path, report);
        if (result.length() > max) {
            report.error("UI_TEXT_LIMIT", source, path + "." + key, "Text exceeds " + max + " characters");
            return fallback;
        }
        return result;
    }

    /**
     * Restricts a string, first capped at 64 characters, to a fixed list; an unknown value is
     * reported and replaced by the fallback.
     */
    private static String choice(JsonObject element, String key, String fallback, List<String> choices,
        String source, String path, ValidationReport.Builder report) {
        final var value = str(element, key, fallback, 64, source, path, report);
        if (!choices.contains(value)) {
            report.error("UI_ENUM", source, path + "." + key, "Expected one of " + choices);
            return fallback;
        }
        return value;
    }

    /**
     * Optional texture reference: a non-blank value must parse as an id whose m_135815_ part
     * starts with textures/ and ends with .png, such as mymod:textures/gui/panel.png.
     */
    private static String texture(JsonObject element, String key, String source, String path,
        ValidationReport.Builder report) {
        final var value = str(element, key, "", 512, source, path, report);
        if (!value.isBlank()) {
            final var id = JsonAccess.parseId(value, true, source, path + "." + key, report);
            // The format check runs only when parseId returns a non-null id.
            if (id != null && (!id.m_135815_().startsWith("textures/") || !id.m_135815_().endsWith(".png"))) {
                report.error("UI_TEXTURE", source, path + "." + key, "Use namespace:textures/...png");
            }
        }
        // The raw string is returned rather than the parsed id, even when an error was reported.
        return value;
    }
}

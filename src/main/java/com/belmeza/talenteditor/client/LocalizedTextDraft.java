/*
 * Holds one piece of editable text as a literal, a translation string, an optional color and bold
 * and italic flags, and converts it from JSON, back to JSON and into a styled component. A
 * non-blank literal always wins over the translation, both in fallbackText and in component. parse
 * accepts a bare JSON string or an object and falls back to an empty literal whenever it cannot
 * read the input.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public record LocalizedTextDraft(
        String literal,
        String translation,
        Optional<Integer> color,
        boolean bold,
        boolean italic
) {
    /**
     * Replaces nulls so later code can call isBlank and isEmpty without null checks.
     */
    public LocalizedTextDraft {
        literal = literal == null ? "" : literal;
        translation = translation == null ? "" : translation;
        color = color == null ? Optional.empty() : color;
    }

    /**
     * Plain text with no translation, color or styling. parse uses it for every fallback.
     */
    public static LocalizedTextDraft literal(String value) {
        return new LocalizedTextDraft(value, "", Optional.empty(), false, false);
    }

    /**
     * Examples: a null source gives an empty literal, "hello" gives literal("hello"), and
     * {"literal":"A","bold":true} gives literal A in bold. A number, array or JSON null gives an
     * empty literal.
     */
    public static LocalizedTextDraft parse(JsonElement source) {
        if (source == null) return literal("");
        try {
            if (source.isJsonPrimitive() && source.getAsJsonPrimitive().isString()) {
                return literal(source.getAsString());
            }
            if (!source.isJsonObject()) return literal("");
            JsonObject object = source.getAsJsonObject();
            String literal = string(object, "literal");
            String translation = string(object, "translation");
            Optional<Integer> color = Optional.empty();
            JsonElement colorElement = object.get("color");
            if (colorElement != null) {
                // A numeric color is used as an int. Any other kind goes through
                // RarityDraft.tryParseColor, and a null result leaves color empty. If getAsString
                // throws here, the catch below discards the whole draft, not just the color.
                if (colorElement.isJsonPrimitive() && colorElement.getAsJsonPrimitive().isNumber()) {
                    color = Optional.of(colorElement.getAsInt());
                } else {
                    color = Optional.ofNullable(RarityDraft.tryParseColor(colorElement.getAsString()));
                }
            }
            return new LocalizedTextDraft(
                    literal,
                    translation,
                    color,
                    booleanValue(object, "bold", false),
                    booleanValue(object, "italic", false)
            );
        } catch (RuntimeException ignored) {
            return literal("");
        }
    }

    /**
     * A literal of only whitespace counts as absent.
     */
    public String fallbackText() {
        return literal.isBlank() ? translation : literal;
    }

    public MutableComponent component() {
        MutableComponent text = literal.isBlank()
                ? Component.m_237115_(translation)
                : Component.m_237113_(literal);
        return text.m_130938_(style -> {
            Style updated = style.m_131136_(bold).m_131155_(italic);
            // Only the low 24 bits of the color are kept.
            return color.isEmpty() ? updated : updated.m_178520_(color.orElseThrow() & 0xFFFFFF);
        });
    }

    /**
     * Blank strings and false flags are left out, so a default draft becomes {}.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        if (!literal.isBlank()) object.addProperty("literal", literal);
        if (!translation.isBlank()) object.addProperty("translation", translation);
        color.ifPresent(value -> object.addProperty("color", RarityDraft.formatColor(value)));
        if (bold) object.addProperty("bold", true);
        if (italic) object.addProperty("italic", true);
        return object;
    }

    /**
     * A missing element, or an object or array element, yields "".
     */
    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * A missing element, or one that getAsBoolean cannot read, yields the fallback.
     */
    private static boolean booleanValue(JsonObject object, String name, boolean fallback) {
        JsonElement element = object.get(name);
        try {
            return element == null ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}

package com.belmeza.talenteditor.compile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Hashes the raw definitions of a set so equal content gives an equal hash whatever the order of
 * the maps and of the keys inside each definition. Sources and loading issues are not part of the
 * content.
 */
public final class CanonicalJsonHasher {
    private CanonicalJsonHasher() {
    }

    /**
     * SHA-256 of the canonical JSON text, as 64 lower-case hex digits. Object keys, including the
     * definition ids, are sorted at every level; array order is kept because it is meaningful.
     */
    public static String hash(RawDefinitionSet raw) {
        JsonObject root = new JsonObject();
        root.add("rarities", byId(raw.rarities()));
        root.add("talents", byId(raw.talents()));
        root.add("pools", byId(raw.pools()));
        root.add("counters", byId(raw.counters()));
        root.add("layouts", byId(raw.layouts()));
        root.add("configuredItems", byId(raw.configuredItems()));
        byte[] text = canonical(root).toString().getBytes(StandardCharsets.UTF_8);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    private static JsonObject byId(Map<ResourceLocation, JsonObject> definitions) {
        JsonObject result = new JsonObject();
        definitions.forEach((id, definition) -> result.add(id.toString(), definition));
        return result;
    }

    /**
     * Returns a copy with the keys of every object in sorted order; primitives and null are
     * returned as they are.
     */
    private static JsonElement canonical(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject sorted = new JsonObject();
            element.getAsJsonObject().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> sorted.add(entry.getKey(), canonical(entry.getValue())));
            return sorted;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(child -> copy.add(canonical(child)));
            return copy;
        }
        return element;
    }
}

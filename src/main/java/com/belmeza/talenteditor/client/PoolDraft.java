/*
 * Holds a pool definition as a mutable JSON object and gives typed reads and writes over it. Reads
 * go through lenient helpers that fall back to defaults when a key is missing or has the wrong
 * type, so partial or hand-written JSON still loads. toJson writes the editor's values back into
 * the same object and returns pretty-printed text, and updateAdvanced writes only the advanced
 * keys. Keys the class does not know are left in place. Because both writers change the held
 * object, callers that want a throwaway result first copy it with parse(snapshot()).
 */
package com.belmeza.talenteditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class PoolDraft {
    /**
     * Pretty printing applies only to toJson output; snapshot uses the compact toString form.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final JsonObject root;

    /**
     * Compact text of the current state; parse(snapshot()) yields an independent draft, so writes
     * to that copy leave this one untouched.
     */
    String snapshot() {
        return root.toString();
    }

    private PoolDraft(JsonObject root) {
        // Deep copy, so the object handed in by create or parse shares no nodes with the draft.
        this.root = root.deepCopy();
    }

    public static PoolDraft create() {
        // Defaults match the fallbacks used by the getters below. Both duplicatePolicy and the
        // older excludeOwned flag are set, so either reading gives "exclude".
        JsonObject root = new JsonObject();
        root.addProperty("schema", 2);
        root.addProperty("enabled", true);
        root.addProperty("name", "");
        root.addProperty("choices", 3);
        root.addProperty("refreshes", 1);
        root.addProperty("maxOwned", 24);
        root.addProperty("iconSize", 64);
        root.addProperty("excludeOwned", true);
        root.addProperty("duplicatePolicy", "exclude");
        root.addProperty("duplicateCounterAmount", 1L);
        root.addProperty("pityAfter", 0);
        root.add("rarityWeights", new JsonObject());
        root.add("luckFactors", new JsonObject());
        return new PoolDraft(root);
    }

    public static PoolDraft parse(String json) {
        // Malformed text fails inside JsonParser and its exception propagates; only well-formed
        // JSON that is not an object reaches the check below.
        JsonElement element = JsonParser.parseString(json);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Pool root must be an object");
        }
        return new PoolDraft(element.getAsJsonObject());
    }

    public String name() {
        // The name may be a plain string or an object with literal and translation keys; anything
        // else reads as an empty name.
        JsonElement value = root.get("name");
        if (value == null) {
            return "";
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        if (!value.isJsonObject()) {
            return "";
        }
        JsonObject object = value.getAsJsonObject();
        String literal = string(object, "literal");
        // A blank literal falls back to the translation: {"translation":"pool.x"} gives "pool.x",
        // while {"literal":"Gems","translation":"pool.x"} gives "Gems".
        return literal.isBlank() ? string(object, "translation") : literal;
    }

    public boolean enabled() {
        return booleanValue(root, "enabled", true);
    }

    public int choices() {
        return integer(root, "choices", 3);
    }

    public int refreshes() {
        return integer(root, "refreshes", 1);
    }

    public int maxOwned() {
        return integer(root, "maxOwned", 24);
    }

    public int iconSize() {
        return integer(root, "iconSize", 64);
    }

    public boolean excludeOwned() {
        // Derived from the policy rather than from the stored excludeOwned key, so a draft with
        // policy "refund_token" reports false even if excludeOwned still says true.
        return duplicatePolicy().equals("exclude");
    }

    public String duplicatePolicy() {
        // The string policy wins when present. Otherwise the older boolean decides: a missing or
        // true excludeOwned gives "exclude", and false gives "refund_token".
        String policy = string(root, "duplicatePolicy");
        if (!policy.isBlank()) {
            return policy;
        }
        return booleanValue(root, "excludeOwned", true)
            ? "exclude"
            : "refund_token";
    }

    public Map<ResourceLocation, Double> rarityWeights() {
        return decimalMap("rarityWeights");
    }

    public Advanced advanced() {
        // Built fresh from the JSON on each call, so it reflects any earlier toJson or
        // updateAdvanced write.
        return new Advanced(
            optionalId("luckAttribute"),
            decimalMap("luckFactors"),
            optionalId("pityRarity"),
            integer(root, "pityAfter", 0),
            duplicatePolicy(),
            optionalId("duplicateCounter"),
            longInteger(root, "duplicateCounterAmount", 1)
        );
    }

    private Map<ResourceLocation, Double> decimalMap(String field) {
        // A LinkedHashMap keeps the JSON key order, so the editor shows weights in the order they
        // were stored.
        LinkedHashMap<ResourceLocation, Double> values = new LinkedHashMap<>();
        JsonElement element = root.get(field);
        if (element == null || !element.isJsonObject()) {
            return values;
        }
        // Entries whose key does not parse to an id or whose value is not numeric are skipped one
        // by one instead of failing the whole map; a missing or non-object field gives an empty
        // map.
        element.getAsJsonObject().entrySet().forEach(entry -> {
            ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
            try {
                if (id != null) {
                    values.put(id, entry.getValue().getAsDouble());
                }
            } catch (RuntimeException ignored) {
            }
        });
        return values;
    }

    public String toJson(
        String displayName,
        boolean enabled,
        int choices,
        int refreshes,
        int maxOwned,
        int iconSize,
        Map<ResourceLocation, Double> rarityWeights,
        Advanced advanced
    ) {
        // Writes straight into root, so the draft itself changes; the screen calls this on a copy
        // made from the snapshot.
        root.addProperty("schema", 2);
        JsonElement nameValue = root.get("name");
        // An object name keeps its other keys, such as translation; only "literal" is replaced,
        // and only when the shown name was changed.
        if (nameValue != null && nameValue.isJsonObject()) {
            // name() resolves literal or translation, so with {"translation":"pool.x"} and an
            // unchanged display text "pool.x" no literal is added.
            if (!displayName.equals(name())) {
                nameValue.getAsJsonObject().addProperty("literal", displayName);
            }
        } else {
            root.addProperty("name", displayName);
        }
        root.addProperty("enabled", enabled);
        root.addProperty("choices", choices);
        root.addProperty("refreshes", refreshes);
        root.addProperty("maxOwned", maxOwned);
        root.addProperty("iconSize", iconSize);
        // Both duplicate keys are written from the one policy, so they never disagree after a
        // save.
        root.addProperty("excludeOwned", advanced.duplicatePolicy().equals("exclude"));
        root.addProperty("duplicatePolicy", advanced.duplicatePolicy());

        // Rebuilt from scratch rather than merged, so a rarity dropped from the map is removed
        // from the JSON.
        JsonObject weights = new JsonObject();
        rarityWeights.forEach((id, weight) -> weights.addProperty(id.toString(), weight));
        root.add("rarityWeights", weights);

        // An empty Optional removes the key through putOptionalId, instead of leaving an old value
        // or writing an empty string.
        putOptionalId("luckAttribute", advanced.luckAttribute());
        JsonObject luckFactors = new JsonObject();
        advanced.luckFactors().forEach((id, factor) -> luckFactors.addProperty(id.toString(), factor));
        root.add("luckFactors", luckFactors);
        putOptionalId("pityRarity", advanced.pityRarity());
        root.addProperty("pityAfter", advanced.pityAfter());
        putOptionalId("duplicateCounter", advanced.duplicateCounter());
        root.addProperty("duplicateCounterAmount", advanced.duplicateCounterAmount());
        return GSON.toJson(root);
    }

    public String toJson(
        String displayName,
        boolean enabled,
        int choices,
        int refreshes,
        int maxOwned,
        Map<ResourceLocation, Double> rarityWeights,
        Advanced advanced
    ) {
        // Keeps the draft's current icon size.
        return toJson(displayName, enabled, choices, refreshes, maxOwned, iconSize(), rarityWeights, advanced);
    }

    public String toJson(
        String displayName,
        boolean enabled,
        int choices,
        int refreshes,
        int maxOwned,
        boolean excludeOwned,
        Map<ResourceLocation, Double> rarityWeights
    ) {
        // Maps the boolean to a policy, true to "exclude" and false to "refund_token", and keeps
        // every other advanced value as read from the draft.
        Advanced advanced = advanced();
        String duplicatePolicy = excludeOwned ? "exclude" : "refund_token";
        return toJson(
            displayName,
            enabled,
            choices,
            refreshes,
            maxOwned,
            iconSize(),
            rarityWeights,
            new Advanced(
                advanced.luckAttribute(),
                advanced.luckFactors(),
                advanced.pityRarity(),
                advanced.pityAfter(),
                duplicatePolicy,
                advanced.duplicateCounter(),
                advanced.duplicateCounterAmount()
            )
        );
    }

    public void updateAdvanced(Advanced advanced) {
        // Writes only the advanced keys and the two duplicate keys; name, counts and weights are
        // left as they are.
        putOptionalId("luckAttribute", advanced.luckAttribute());
        JsonObject luckFactors = new JsonObject();
        advanced.luckFactors().forEach((id, factor) -> luckFactors.addProperty(id.toString(), factor));
        root.add("luckFactors", luckFactors);
        putOptionalId("pityRarity", advanced.pityRarity());
        root.addProperty("pityAfter", advanced.pityAfter());
        root.addProperty("duplicatePolicy", advanced.duplicatePolicy());
        root.addProperty("excludeOwned", advanced.duplicatePolicy().equals("exclude"));
        putOptionalId("duplicateCounter", advanced.duplicateCounter());
        root.addProperty("duplicateCounterAmount", advanced.duplicateCounterAmount());
    }

    private java.util.Optional<ResourceLocation> optionalId(String field) {
        // Both a blank value and an id that fails to parse become an empty Optional.
        String value = string(root, field);
        return java.util.Optional.ofNullable(value.isBlank() ? null : ResourceLocation.m_135820_(value));
    }

    private void putOptionalId(String field, java.util.Optional<ResourceLocation> value) {
        // An absent value deletes the key, so a cleared id does not linger in the saved JSON.
        if (value.isPresent()) {
            root.addProperty(field, value.orElseThrow().toString());
        } else {
            root.remove(field);
        }
    }

    private static String string(JsonObject object, String key) {
        // Objects, arrays and missing keys give "", and a number comes back as its text.
        JsonElement value = object.get(key);
        try {
            return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static int integer(JsonObject object, String key, int fallback) {
        // A wrong-typed value, such as a non-numeric string, returns the fallback instead of
        // throwing. The long and boolean helpers below follow the same rule.
        JsonElement value = object.get(key);
        try {
            return value == null ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longInteger(JsonObject object, String key, long fallback) {
        JsonElement value = object.get(key);
        try {
            return value == null ? fallback : value.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        JsonElement value = object.get(key);
        try {
            return value == null ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public record Advanced(
        java.util.Optional<ResourceLocation> luckAttribute,
        Map<ResourceLocation, Double> luckFactors,
        java.util.Optional<ResourceLocation> pityRarity,
        int pityAfter,
        String duplicatePolicy,
        java.util.Optional<ResourceLocation> duplicateCounter,
        long duplicateCounterAmount
    ) {
        public Advanced {
            // Null optionals become empty, so callers can call isPresent and orElseThrow without
            // null checks.
            luckAttribute = luckAttribute == null ? java.util.Optional.empty() : luckAttribute;
            // Map.copyOf returns an unmodifiable map and rejects null keys or values; its
            // iteration order is unspecified.
            luckFactors = Map.copyOf(new LinkedHashMap<>(luckFactors));
            pityRarity = pityRarity == null ? java.util.Optional.empty() : pityRarity;
            duplicateCounter = duplicateCounter == null ? java.util.Optional.empty() : duplicateCounter;
        }
    }
}

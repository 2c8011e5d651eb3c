/*
 * Reduces a talent's JSON acquire condition to what an editor needs: the talent ids it requires in
 * positive form, whether it fits a flat simple layout, the top-level mode, and how many other
 * conditions it holds. from runs three independent passes over the same JSON. collect walks the
 * tree recursively, editable checks its shape, and mode looks only at the root type. All three
 * compare types through localType, so namespaced and bare type names match alike.
 */
package com.belmeza.talenteditor.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Summary of a talent's acquire condition: required talents, whether it is simply editable, and its mode. */
record TalentRelationSummary(
        List<ResourceLocation> acquireTalents,
        boolean acquireEditable,
        String acquireMode,
        int acquireOtherConditions
) {
    /**
     * These are the leaf types the simple editor can represent; any other type makes a condition
     * advanced.
     */
    private static final Set<String> SIMPLE_TYPES = Set.of(
            "has_talent", "counter_at_least", "counter_category_total_at_least",
            "category_count_at_least", "has_item");

    /**
     * Normalizes inputs: the id list is copied immutably, a null or blank mode becomes all, and a
     * negative count is raised to zero.
     */
    TalentRelationSummary {
        acquireTalents = List.copyOf(acquireTalents);
        acquireMode = acquireMode == null || acquireMode.isBlank() ? "all" : acquireMode;
        acquireOtherConditions = Math.max(0, acquireOtherConditions);
    }

    static TalentRelationSummary from(JsonObject talent) {
        JsonElement raw = talent == null ? null : talent.get("acquireCondition");
        // A null talent, or one without acquireCondition, counts as an empty, editable all
        // condition.
        if (raw == null) {
            return new TalentRelationSummary(List.of(), true, "all", 0);
        }
        var relations = new LinkedHashSet<ResourceLocation>();
        // A one-element array lets the recursive collect increment a shared counter.
        int[] others = {0};
        collect(raw, false, relations, others);
        return new TalentRelationSummary(
                new ArrayList<>(relations), editable(raw), mode(raw), others[0]);
    }

    private static boolean editable(JsonElement raw) {
        if (!raw.isJsonObject()) {
            return false;
        }
        JsonObject object = raw.getAsJsonObject();
        String type = localType(object);
        if (type.equals("all") || type.equals("any")) {
            // An all or any group is editable only if it has exactly the keys type and children
            // and every child is a simple leaf. A nested group, a not, or any extra key fails the
            // check.
            if (!object.keySet().equals(Set.of("type", "children"))) {
                return false;
            }
            JsonElement children = object.get("children");
            if (children == null || !children.isJsonArray()) {
                return false;
            }
            for (JsonElement child : children.getAsJsonArray()) {
                if (!simpleLeaf(child)) {
                    return false;
                }
            }
            return true;
        }
        return simpleLeaf(raw);
    }

    private static boolean simpleLeaf(JsonElement raw) {
        if (!raw.isJsonObject()) {
            return false;
        }
        JsonObject object = raw.getAsJsonObject();
        String type = localType(object);
        if (!SIMPLE_TYPES.contains(type)) {
            return false;
        }
        return switch (type) {
            // Each leaf must carry exactly its listed keys; for example, a has_talent with an
            // added value key is not simple.
            case "has_talent" -> object.keySet().equals(Set.of("type", "talent"));
            case "counter_at_least" -> object.keySet().equals(Set.of("type", "counter", "value"));
            case "counter_category_total_at_least" -> object.keySet().equals(Set.of("type", "category", "value"));
            case "category_count_at_least" -> object.keySet().equals(Set.of("type", "category", "count"));
            case "has_item" -> object.keySet().equals(Set.of("type", "item", "count"));
            default -> false;
        };
    }

    private static String mode(JsonElement raw) {
        if (!raw.isJsonObject()) {
            return "advanced";
        }
        String type = localType(raw.getAsJsonObject());
        if (type.equals("all") || type.equals("any")) {
            return type;
        }
        // A simple leaf at the root reports all, as if it were a one-child all group.
        return SIMPLE_TYPES.contains(type) ? "all" : "advanced";
    }

    /**
     * For example, an all group with children has_talent a:b and not(has_talent c:d) yields
     * relations [a:b] and others 1, because the talent under not is counted rather than collected.
     */
    private static void collect(
            JsonElement raw,
            boolean negated,
            LinkedHashSet<ResourceLocation> relations,
            int[] others) {
        if (raw == null || !raw.isJsonObject()) {
            others[0]++;
            return;
        }
        JsonObject object = raw.getAsJsonObject();
        String type = localType(object);
        if (type.equals("all") || type.equals("any")) {
            JsonElement children = object.get("children");
            if (children == null || !children.isJsonArray()) {
                others[0]++;
                return;
            }
            for (JsonElement child : children.getAsJsonArray()) {
                collect(child, negated, relations, others);
            }
            return;
        }
        // Negation flips on each not, so a double not turns a has_talent back into a collected
        // relation.
        if (type.equals("not")) {
            JsonElement child = object.get("child");
            if (child == null) {
                others[0]++;
            } else {
                collect(child, !negated, relations, others);
            }
            return;
        }
        if (type.equals("has_talent") && !negated) {
            ResourceLocation id = resource(object.get("talent"));
            if (id != null) {
                relations.add(id);
            } else {
                others[0]++;
            }
            return;
        }
        // Every other leaf type only increments others, including the simple counter and item
        // types and a negated has_talent.
        others[0]++;
    }

    private static ResourceLocation resource(JsonElement raw) {
        // Any runtime exception while reading or converting the value yields null, which collect
        // counts as another condition.
        try {
            return raw != null && raw.isJsonPrimitive()
                    ? ResourceLocation.m_135820_(raw.getAsString())
                    : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String localType(JsonObject object) {
        try {
            String type = object.has("type") ? object.get("type").getAsString() : "";
            int separator = type.indexOf(':');
            // Strips a namespace prefix at the first colon, so talent_editor:has_talent becomes
            // has_talent. A missing or unreadable type gives an empty string, which matches no
            // known type.
            return separator < 0 ? type : type.substring(separator + 1);
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}

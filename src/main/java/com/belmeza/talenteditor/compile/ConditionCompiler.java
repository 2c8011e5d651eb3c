/*
 * Turns a JSON condition tree into CompiledCondition nodes and records each problem in a
 * ValidationReport instead of throwing. The public compile entry starts a recursive walk at depth
 * 0. Each object is dispatched on its namespaced "type", its keys are checked against the set
 * allowed for that type, and All, Any and Not recurse into their children. Talents, items,
 * attributes, entity types, effects and blocks are looked up in the injected environment and
 * known-id sets. Invalid input still yields a node, usually Always(false), so the caller gets a
 * complete tree plus the collected diagnostics.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.ComparisonOperator;
import com.belmeza.talenteditor.domain.CompiledCondition;
import com.belmeza.talenteditor.domain.NumericExpression;
import com.belmeza.talenteditor.validation.ValidationReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * One instance holds the context for one source, and its node counter is shared by every compile
 * call made on it.
 */
final class ConditionCompiler {
    /**
     * Depth 0 is the root, so depths 0 through 16 are accepted. A chain of 17 nested not
     * conditions puts the innermost child at depth 17, which is rejected.
     */
    private static final int MAX_DEPTH = 16;
    /**
     * Every compile call on this instance counts, rejected ones included, so the 257th node
     * visited trips the limit.
     */
    private static final int MAX_NODES = 256;

    /**
     * Passed unchanged to every report call so that each diagnostic names the document it came
     * from.
     */
    private final String source;
    private final ValidationReport.Builder report;
    private final CompilationEnvironment environment;
    /**
     * Talent ids that has_talent and event talent conditions must name; an absent id is always an
     * error, even when mods are missing.
     */
    private final Set<ResourceLocation> knownTalents;
    /**
     * Item ids accepted by has_item and event item conditions besides what the environment
     * registers; curios_equipped does not consult this set.
     */
    private final Set<ResourceLocation> knownConfiguredItems;
    /**
     * When this list is non-empty, failed registry lookups become warnings instead of errors. For
     * curios_equipped its contents decide whether a missing Curios mod is only a warning.
     */
    private final List<String> missingMods;
    /**
     * False when compiling outside a trigger; event-context conditions then report an error but
     * are still built.
     */
    private final boolean allowEventContext;
    /**
     * Never reset, so one instance's node budget spans all the trees it compiles.
     */
    private int nodes;

    ConditionCompiler(String source, ValidationReport.Builder report,
                      CompilationEnvironment environment, Set<ResourceLocation> knownTalents,
                      Set<ResourceLocation> knownConfiguredItems, List<String> missingMods,
                      boolean allowEventContext) {
        this.source = source;
        this.report = report;
        this.environment = environment;
        this.knownTalents = knownTalents;
        this.knownConfiguredItems = knownConfiguredItems;
        this.missingMods = missingMods;
        this.allowEventContext = allowEventContext;
    }

    /**
     * Public entry point; starts the recursion at depth 0 and returns a non-null node even for
     * invalid input.
     */
    CompiledCondition compile(JsonElement element, String path) {
        return compile(element, path, 0);
    }

    /**
     * The limits are checked before the element's shape, so an over-deep or over-large subtree is
     * cut off with Always(false) without its content being inspected.
     */
    private CompiledCondition compile(JsonElement element, String path, int depth) {
        // Incremented before the checks, so rejected elements also count toward MAX_NODES.
        this.nodes++;
        if (depth > MAX_DEPTH) {
            report.error("CONDITION_DEPTH_LIMIT", source, path,
                    "Condition tree exceeds depth " + MAX_DEPTH); return new CompiledCondition.Always(false);
        }
        if (nodes > MAX_NODES) {
            report.error("CONDITION_NODE_LIMIT", source, path,
                    "Condition tree exceeds " + MAX_NODES + " nodes"); return new CompiledCondition.Always(false);
        }
        // A missing child, which arrives as null from object.get, or a non-object such as a string
        // or array ends up here.
        if (element == null || !element.isJsonObject()) {
            report.error("EXPECTED_CONDITION", source, path,
                    "Expected a condition object"); return new CompiledCondition.Always(false);
        }
        JsonObject object = element.getAsJsonObject();
        // The fallback passed here is "always". rawType is kept as written so that the
        // unknown-type message shows the user's spelling, not the namespaced id.
        String rawType = JsonAccess.string(object, "type", "always", true, source, path, report);
        // Unqualified condition types default to the talent_editor namespace
        ResourceLocation type = JsonAccess.parseId(rawType.contains(":") ? rawType :
                        "talent_editor:" + rawType, true, source,
                JsonAccess.child(path, "type"), report);

        // Each branch below follows the same order: it reports keys outside that type's allowed
        // set, reads its fields with defaults and ranges, then returns the node.
        if (CompiledCondition.Always.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "value"), source, path, report);
            // The value field is passed a default of true.
            return new CompiledCondition.Always(JsonAccess.bool(object, "value", true, source, path, report));
        }
        // All and Any share their parsing and differ only in the node built at the end.
        if (CompiledCondition.All.TYPE.equals(type) || CompiledCondition.Any.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "children"), source, path, report);
            JsonArray children = JsonAccess.array(object, "children", true, source, path, report);
            // An empty group is reported, but compilation goes on and returns an All or Any with
            // an empty list.
            if (children.isEmpty()) {
                report.error("EMPTY_CONDITION_GROUP", source, JsonAccess.child(path, "children"),
                        "Condition group must contain at least one child");
            }
            List<CompiledCondition> compiled = new ArrayList<>();
            for (int index = 0; index < children.size(); index++) {
                // Each child's path adds its index after the children path, so a diagnostic names
                // the exact element. Depth grows by one per nesting level.
                compiled.add(compile(children.get(index), JsonAccess.child(path, "children") + "[" + index + "]",
                        depth + 1));
            }
            return CompiledCondition.All.TYPE.equals(type)
                    ? new CompiledCondition.All(compiled) : new CompiledCondition.Any(compiled);
        }
        if (CompiledCondition.Not.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "child"), source, path, report);
            // A missing child makes Gson's get return null, which the recursive call reports as
            // EXPECTED_CONDITION and replaces with Always(false).
            return new CompiledCondition.Not(compile(object.get("child"),
                    JsonAccess.child(path, "child"), depth + 1));
        }
        if (CompiledCondition.HasTalent.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "talent"), source, path, report);
            ResourceLocation talent = JsonAccess.requiredId(object, "talent", "minecraft:air", true,
                    source, path, report);
            // Talent checks use only knownTalents, not the environment, and are never downgraded
            // to warnings.
            if (!knownTalents.contains(talent)) {
                report.error("UNKNOWN_TALENT", source, JsonAccess.child(path, "talent"),
                        "Unknown talent '" + talent + "'");
            }
            return new CompiledCondition.HasTalent(talent);
        }
        if (CompiledCondition.CounterAtLeast.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "counter", "value"), source, path, report);
            ResourceLocation counter = JsonAccess.requiredId(object, "counter", "minecraft:invalid", true,
                    source, path, report);
            // The value must lie between 0 and 1_000_000_000_000 and defaults to 1. It is read as
            // a long because that upper bound exceeds int range.
            long value = JsonAccess.longInteger(object, "value", 1, 0, 1_000_000_000_000L, source, path, report);
            return new CompiledCondition.CounterAtLeast(counter, value);
        }
        if (CompiledCondition.CategoryCountAtLeast.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "category", "count"), source, path, report);
            ResourceLocation category = JsonAccess.requiredId(object, "category", "minecraft:invalid", true,
                    source, path, report);
            // The count may be 0 here, unlike has_item, whose minimum is 1.
            int count = JsonAccess.integer(object, "count", 1, 0, 1_000_000, source, path, report);
            return new CompiledCondition.CategoryCountAtLeast(category, count);
        }
        if (CompiledCondition.CounterCategoryTotalAtLeast.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "category", "value"), source, path, report);
            ResourceLocation category = JsonAccess.requiredId(object, "category", "minecraft:invalid", true,
                    source, path, report);
            long value = JsonAccess.longInteger(object, "value", 1, 0, 1_000_000_000_000L, source, path, report);
            return new CompiledCondition.CounterCategoryTotalAtLeast(category, value);
        }
        if (CompiledCondition.HasItem.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "item", "count"), source, path, report);
            ResourceLocation item = JsonAccess.requiredId(object, "item", "minecraft:air", true,
                    source, path, report);
            int count = JsonAccess.integer(object, "count", 1, 1, 1_000_000, source, path, report);
            // An item counts as known if the environment registers it or if it appears in
            // knownConfiguredItems.
            if (!environment.hasItem(item) && !knownConfiguredItems.contains(item)) {
                // Missing required mods downgrade the unknown-id error to a warning, matching the
                // message that the id is unavailable while those mods are missing. The same
                // pattern repeats for attributes, entity types, effects, blocks and event items.
                if (missingMods.isEmpty()) {
                    report.error("UNKNOWN_ITEM", source, JsonAccess.child(path, "item"),
                            "Unknown item '" + item + "'");
                } else {
                    report.warning("ITEM_UNAVAILABLE_WITH_MISSING_MOD", source, JsonAccess.child(path, "item"),
                            "Item is unavailable while required mods are missing: " + item);
                }
            }
            return new CompiledCondition.HasItem(item, count);
        }
        if (CompiledCondition.AttributeCompare.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "attribute", "operator", "value"), source, path, report);
            ResourceLocation attribute = JsonAccess.requiredId(object, "attribute", "minecraft:generic.attack_speed",
                    true, source, path, report);
            if (!environment.hasAttribute(attribute)) {
                if (missingMods.isEmpty()) {
                    report.error("UNKNOWN_ATTRIBUTE", source, JsonAccess.child(path, "attribute"),
                            "Unknown attribute '" + attribute + "'");
                } else {
                    report.warning("ATTRIBUTE_UNAVAILABLE_WITH_MISSING_MOD", source,
                            JsonAccess.child(path, "attribute"),
                            "Attribute is unavailable while required mods are missing: " + attribute);
                }
            }
            ComparisonOperator operator;
            // An operator string that parse rejects with IllegalArgumentException is replaced by
            // GTE and reported, so compilation continues with a usable node.
            try {
                operator = ComparisonOperator.parse(JsonAccess.string(object, "operator", "gte",
                        false, source, path, report));
            } catch (IllegalArgumentException exception) {
                operator = ComparisonOperator.GTE;
                report.error("INVALID_COMPARISON_OPERATOR", source, JsonAccess.child(path, "operator"),
                        "Expected lt, lte, eq, neq, gte, or gt");
            }
            // The value range is -1.0E9 to 1.0E9, with a default of 0.0.
            double value = JsonAccess.decimal(object, "value", 0.0D, -1.0E9D, 1.0E9D,
                    source, path, report);
            return new CompiledCondition.AttributeCompare(attribute, operator, value);
        }
        if (CompiledCondition.EventEntityType.TYPE.equals(type)) {
            // This only reports; the node is still built and its fields are still validated.
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "entityType"), source, path, report);
            ResourceLocation entityType = JsonAccess.requiredId(object, "entityType",
                    "minecraft:pig", true, source, path, report);
            if (!environment.hasEntityType(entityType)) {
                if (missingMods.isEmpty()) {
                    report.error("UNKNOWN_ENTITY_TYPE", source, JsonAccess.child(path, "entityType"),
                            "Unknown entity type '" + entityType + "'");
                } else {
                    report.warning("ENTITY_TYPE_UNAVAILABLE_WITH_MISSING_MOD", source,
                            JsonAccess.child(path, "entityType"),
                            "Entity type is unavailable while required mods are missing: " + entityType);
                }
            }
            return new CompiledCondition.EventEntityType(entityType);
        }
        if (CompiledCondition.EventEntityTag.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "tag"), source, path, report);
            // Tag ids get no environment lookup here, unlike entity types.
            return new CompiledCondition.EventEntityTag(JsonAccess.requiredId(object, "tag",
                    "minecraft:undead", true, source, path, report));
        }
        if (CompiledCondition.EventEntityEffect.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "effect"), source, path, report);
            ResourceLocation effect = JsonAccess.requiredId(object, "effect",
                    "minecraft:speed", true, source, path, report);
            if (!environment.hasMobEffect(effect)) {
                if (missingMods.isEmpty()) {
                    report.error("UNKNOWN_EVENT_ENTITY_EFFECT", source, JsonAccess.child(path, "effect"),
                            "Unknown event entity effect '" + effect + "'");
                } else {
                    report.warning("EVENT_ENTITY_EFFECT_UNAVAILABLE_WITH_MISSING_MOD", source,
                            JsonAccess.child(path, "effect"),
                            "Effect is unavailable while required mods are missing: " + effect);
                }
            }
            return new CompiledCondition.EventEntityEffect(effect);
        }
        if (CompiledCondition.DamageTypeTag.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "tag"), source, path, report);
            return new CompiledCondition.DamageTypeTag(JsonAccess.requiredId(object, "tag",
                    "minecraft:is_fire", true, source, path, report));
        }
        if (CompiledCondition.EventTalent.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "talent"), source, path, report);
            ResourceLocation talent = JsonAccess.requiredId(object, "talent",
                    "minecraft:invalid", true, source, path, report);
            if (!knownTalents.contains(talent)) {
                report.error("UNKNOWN_EVENT_TALENT", source, JsonAccess.child(path, "talent"),
                        "Unknown event talent '" + talent + "'");
            }
            return new CompiledCondition.EventTalent(talent);
        }
        if (CompiledCondition.EventTalentCategory.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "category"), source, path, report);
            // Category and rarity ids are not checked against any known set here.
            return new CompiledCondition.EventTalentCategory(JsonAccess.requiredId(
                    object, "category", "minecraft:invalid", true, source, path, report));
        }
        if (CompiledCondition.EventTalentRarity.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "rarity"), source, path, report);
            return new CompiledCondition.EventTalentRarity(JsonAccess.requiredId(
                    object, "rarity", "minecraft:invalid", true, source, path, report));
        }
        if (CompiledCondition.EventItem.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "item"), source, path, report);
            ResourceLocation item = JsonAccess.requiredId(object, "item", "minecraft:air", true,
                    source, path, report);
            if (!environment.hasItem(item) && !knownConfiguredItems.contains(item)) {
                if (missingMods.isEmpty()) {
                    report.error("UNKNOWN_EVENT_ITEM", source, JsonAccess.child(path, "item"),
                            "Unknown event item '" + item + "'");
                } else {
                    report.warning("EVENT_ITEM_UNAVAILABLE_WITH_MISSING_MOD", source,
                            JsonAccess.child(path, "item"), "Event item is unavailable while required mods are missing: " + item);
                }
            }
            return new CompiledCondition.EventItem(item);
        }
        if (CompiledCondition.EventItemTag.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "tag"), source, path, report);
            return new CompiledCondition.EventItemTag(JsonAccess.requiredId(object, "tag",
                    "minecraft:tools", true, source, path, report));
        }
        if (CompiledCondition.EventItemEdible.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            // Only the type key is allowed; any extra key is reported.
            JsonAccess.knownKeys(object, Set.of("type"), source, path, report);
            return new CompiledCondition.EventItemEdible();
        }
        if (CompiledCondition.EventBlock.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "block"), source, path, report);
            ResourceLocation block = JsonAccess.requiredId(object, "block", "minecraft:stone", true,
                    source, path, report);
            if (!environment.hasBlock(block)) {
                if (missingMods.isEmpty()) {
                    report.error("UNKNOWN_EVENT_BLOCK", source, JsonAccess.child(path, "block"),
                            "Unknown event block '" + block + "'");
                } else {
                    report.warning("EVENT_BLOCK_UNAVAILABLE_WITH_MISSING_MOD", source,
                            JsonAccess.child(path, "block"), "Event block is unavailable while required mods are missing: " + block);
                }
            }
            return new CompiledCondition.EventBlock(block);
        }
        if (CompiledCondition.EventBlockTag.TYPE.equals(type)) {
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "tag"), source, path, report);
            return new CompiledCondition.EventBlockTag(JsonAccess.requiredId(object, "tag",
                    "minecraft:logs", true, source, path, report));
        }
        if (CompiledCondition.CuriosEquipped.TYPE.equals(type)) {
            JsonAccess.knownKeys(object, Set.of("type", "item"), source, path, report);
            ResourceLocation item = JsonAccess.requiredId(object, "item", "minecraft:air", true,
                    source, path, report);
            // Unlike has_item, only the environment is consulted, so knownConfiguredItems does not
            // make a curios item known.
            if (!environment.hasItem(item)) {
                if (missingMods.isEmpty()) {
                    report.error("UNKNOWN_CURIOS_ITEM", source, JsonAccess.child(path, "item"),
                            "Curios item is not registered: " + item);
                } else {
                    report.warning("CURIOS_ITEM_UNAVAILABLE_WITH_MISSING_MOD", source,
                            JsonAccess.child(path, "item"),
                            "Curios item is unavailable while required mods are missing: " + item);
                }
            }
            // The item id and the Curios mod itself are checked independently, so both checks can
            // report for the same condition.
            if (!environment.isModLoaded("curios")) {
                // If "curios" is among missingMods, its absence is only a warning. Otherwise it is
                // an error that points the user to requiredMods.
                if (missingMods.contains("curios")) {
                    report.warning("CURIOS_UNAVAILABLE", source, path,
                            "Curios condition is inactive because the optional Curios mod is not loaded");
                } else {
                    report.error("CURIOS_REQUIRED", source, path,
                            "curios_equipped requires Curios; add curios to requiredMods");
                }
            }
            return new CompiledCondition.CuriosEquipped(item);
        }
        if (CompiledCondition.ExpressionCompare.TYPE.equals(type)) {
            // Expression comparisons also require trigger context.
            rejectOutsideEvent(path);
            JsonAccess.knownKeys(object, Set.of("type", "left", "operator", "right"), source, path, report);
            // Both sides default to "0". A side that fails to parse is reported and compiled as
            // "0", so an invalid left with operator gte and right "0" still yields a complete
            // node.
            NumericExpression left = expression(object, "left", "0", path);
            NumericExpression right = expression(object, "right", "0", path);
            ComparisonOperator operator;
            try {
                operator = ComparisonOperator.parse(JsonAccess.string(object, "operator", "gte",
                        false, source, path, report));
            } catch (IllegalArgumentException exception) {
                operator = ComparisonOperator.GTE;
                report.error("INVALID_COMPARISON_OPERATOR", source, JsonAccess.child(path, "operator"),
                        "Expected lt, lte, eq, neq, gte, or gt");
            }
            return new CompiledCondition.ExpressionCompare(left, operator, right);
        }
        // Reached by any type id that matched no branch, including namespaced ids outside
        // talent_editor.
        report.error("UNKNOWN_CONDITION_TYPE", source, JsonAccess.child(path, "type"),
                "Unknown condition type '" + rawType + "'");
        return new CompiledCondition.Always(false);
    }

    /**
     * Reads a string field and compiles it. A parse failure is reported at that field's path with
     * the exception's message, and a "0" expression is returned so that callers never get null.
     */
    private NumericExpression expression(JsonObject object, String field, String fallback, String path) {
        String value = JsonAccess.string(object, field, fallback, true, source, path, report);
        try {
            return NumericExpression.compile(value);
        } catch (IllegalArgumentException exception) {
            report.error("INVALID_NUMERIC_EXPRESSION", source, JsonAccess.child(path, field),
                    exception.getMessage());
            return NumericExpression.compile("0");
        }
    }

    /**
     * This only reports; callers keep compiling the event condition either way.
     */
    private void rejectOutsideEvent(String path) {
        if (!allowEventContext) {
            report.error("EVENT_CONDITION_UNSUPPORTED", source, path,
                    "Event context conditions can only be used inside triggers");
        }
    }
}

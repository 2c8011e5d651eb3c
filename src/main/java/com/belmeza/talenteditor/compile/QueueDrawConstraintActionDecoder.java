/*
 * Turns one action's JSON object into a QueueDrawConstraintAction. It can be placed at trigger or
 * acquire. The object holds selector lists, a guaranteed count and a queue mode. It may also hold
 * a success counter, whose increment and milestone settings are only kept when the counter is set.
 * The milestone is a nested DrawConstraintSpec built by spec. That spec takes its pools and
 * guaranteed count from the top level unless it overrides them. Every id list goes through ids,
 * which limits it to MAX_SELECTOR_VALUES entries. A missing selector is the one case that returns
 * an empty Optional.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.DrawConstraintQueueMode;
import com.belmeza.talenteditor.domain.DrawConstraintSpec;
import com.belmeza.talenteditor.domain.QueueDrawConstraintAction;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class QueueDrawConstraintActionDecoder implements ActionDecoder {
    /**
     * Keys accepted at the top level. Includes the queue and counter keys that the milestone
     * object may not use.
     */
    private static final Set<String> FIELDS = Set.of(
            "type",
            "talents",
            "categories",
            "rarities",
            "tags",
            "pools",
            "guaranteed",
            "queueMode",
            "successCounter",
            "successIncrement",
            "milestoneEvery",
            "milestone");
    /**
     * Keys accepted inside the milestone object: only selectors, pools and guaranteed.
     */
    private static final Set<String> SPEC_FIELDS = Set.of(
            "talents",
            "categories",
            "rarities",
            "tags",
            "pools",
            "guaranteed");

    /**
     * Largest number of entries kept from any single id list. Longer lists are cut to this length.
     */
    private static final int MAX_SELECTOR_VALUES = 256;

    @Override
    public ResourceLocation id() {
        return QueueDrawConstraintAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ON_ACQUIRE);
    }
    @Override
    public Optional<? extends CompiledAction> decode(
            final ActionDecodeContext context,
            final JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        final List<ResourceLocation> talents = ids(context, json, "talents");
        final List<ResourceLocation> categories = ids(context, json, "categories");
        final List<ResourceLocation> rarities = ids(context, json, "rarities");
        final List<ResourceLocation> tags = ids(context, json, "tags");
        final List<ResourceLocation> pools = ids(context, json, "pools");
        // Pools do not count as a selector. An object with only pools, or with nothing at all, is
        // rejected. Here the method returns empty instead of using a fallback.
        if (talents.isEmpty()
                && categories.isEmpty()
                && rarities.isEmpty()
                && tags.isEmpty()) {
            context.report().error(
                    "DRAW_CONSTRAINT_TARGET_REQUIRED",
                    context.source(),
                    context.path(),
                    "At least one talent, category, rarity, or tag selector is required");
            return Optional.empty();
        }
        // Guaranteed is limited to 1..5 and defaults to 1. The value is also handed to spec as the
        // milestone's default.
        final int guaranteed = JsonAccess.integer(
                json,
                "guaranteed",
                1,
                1,
                5,
                context.source(),
                context.path(),
                context.report());
        final String rawQueueMode = JsonAccess.string(
                json,
                "queueMode",
                "append",
                false,
                context.source(),
                context.path(),
                context.report());
        // parse returns an Optional. An unknown mode is reported and replaced with APPEND.
        final DrawConstraintQueueMode queueMode = DrawConstraintQueueMode.parse(rawQueueMode).orElseGet(() -> {
            context.report().error(
                    "UNKNOWN_DRAW_QUEUE_MODE",
                    context.source(),
                    JsonAccess.child(context.path(), "queueMode"),
                    "Unknown draw constraint queue mode '" + rawQueueMode + "'");
            return DrawConstraintQueueMode.APPEND;
        });
        final ResourceLocation successCounterValue = JsonAccess.optionalId(
                json,
                "successCounter",
                true,
                context.source(),
                context.path(),
                context.report());
        // A null result from optionalId means no counter was given.
        final Optional<ResourceLocation> successCounter = Optional.ofNullable(successCounterValue);
        // The default and range depend on the counter. With a counter, the increment defaults to 1
        // within 1..1e12. Without one, the default, minimum and maximum are all 0, so only 0 is in
        // range.
        long successIncrement = JsonAccess.longInteger(
                json,
                "successIncrement",
                successCounter.isPresent() ? 1L : 0L,
                successCounter.isPresent() ? 1L : 0L,
                successCounter.isPresent() ? 1_000_000_000_000L : 0L,
                context.source(),
                context.path(),
                context.report());
        // This error does not stop decoding. The values are cleared further down.
        if (successCounter.isEmpty()
                && (json.has("successIncrement")
                || json.has("milestoneEvery")
                || json.has("milestone"))) {
            context.report().error(
                    "DRAW_SUCCESS_COUNTER_REQUIRED",
                    context.source(),
                    context.path(),
                    "successIncrement and milestone settings require successCounter");
        }
        // When a milestone object is present, milestoneEvery defaults to 1 and must be at least 1.
        // Otherwise 0 is both its default and its minimum.
        int milestoneEvery = JsonAccess.integer(
                json,
                "milestoneEvery",
                json.has("milestone") ? 1 : 0,
                json.has("milestone") ? 1 : 0,
                1_000_000_000,
                context.source(),
                context.path(),
                context.report());
        Optional<DrawConstraintSpec> milestone = Optional.empty();
        if (json.has("milestone")) {
            // The milestone is checked with its own key set at its own child path, so errors point
            // inside the milestone object.
            final JsonObject milestoneJson = JsonAccess.object(
                    json,
                    "milestone",
                    true,
                    context.source(),
                    context.path(),
                    context.report());
            final String milestonePath = JsonAccess.child(context.path(), "milestone");
            JsonAccess.knownKeys(
                    milestoneJson,
                    SPEC_FIELDS,
                    context.source(),
                    milestonePath,
                    context.report());
            milestone = spec(context, milestoneJson, milestonePath, pools, guaranteed);
            // A failed milestone spec also clears milestoneEvery, so no interval is kept without a
            // spec.
            if (milestone.isEmpty()) {
                milestoneEvery = 0;
            }
        } else if (json.has("milestoneEvery")) {
            // milestoneEvery given without a milestone object is reported and cleared.
            context.report().error(
                    "DRAW_MILESTONE_REQUIRED",
                    context.source(),
                    JsonAccess.child(context.path(), "milestoneEvery"),
                    "milestoneEvery requires a milestone selector object");
            milestoneEvery = 0;
        }
        // Without a counter, all counter settings are cleared. The action therefore never carries
        // an increment or milestone on its own. For example, successIncrement 3 without
        // successCounter is reported and stored as 0.
        if (successCounter.isEmpty()) {
            successIncrement = 0L;
            milestoneEvery = 0;
            milestone = Optional.empty();
        }
        return Optional.of(new QueueDrawConstraintAction(
                talents,
                categories,
                rarities,
                tags,
                pools,
                guaranteed,
                queueMode,
                successCounter,
                successIncrement,
                milestoneEvery,
                milestone));
    }

    /**
     * Builds the milestone spec with the same rule as the top level: at least one of the talent,
     * category, rarity or tag lists must be non-empty. Errors are reported at the milestone path.
     */
    private static Optional<DrawConstraintSpec> spec(
            final ActionDecodeContext context,
            final JsonObject json,
            final String path,
            final List<ResourceLocation> inheritedPools,
            final int inheritedGuaranteed) {
        final List<ResourceLocation> talents = ids(context, json, "talents", path);
        final List<ResourceLocation> categories = ids(context, json, "categories", path);
        final List<ResourceLocation> rarities = ids(context, json, "rarities", path);
        final List<ResourceLocation> tags = ids(context, json, "tags", path);
        if (talents.isEmpty() && categories.isEmpty() && rarities.isEmpty() && tags.isEmpty()) {
            context.report().error(
                    "DRAW_CONSTRAINT_TARGET_REQUIRED",
                    context.source(),
                    path,
                    "At least one talent, category, rarity, or tag selector is required");
            return Optional.empty();
        }
        // Pools are inherited unless the milestone has its own pools key. Any pools key given
        // there replaces the inherited list with whatever it decodes to.
        final List<ResourceLocation> pools = json.has("pools")
                ? ids(context, json, "pools", path)
                : inheritedPools;
        // The inherited guaranteed count is only the default. For example, a top-level value of 3
        // with no milestone value gives 3. Either way the 1..5 range still applies.
        final int guaranteed = JsonAccess.integer(
                json,
                "guaranteed",
                inheritedGuaranteed,
                1,
                5,
                context.source(),
                path,
                context.report());
        return Optional.of(new DrawConstraintSpec(
                talents,
                categories,
                rarities,
                tags,
                pools,
                guaranteed));
    }

    /**
     * Reads a list at the action's own path. spec uses the four-argument form to report at the
     * milestone path instead.
     */
    private static List<ResourceLocation> ids(
            final ActionDecodeContext context,
            final JsonObject json,
            final String key) {
        return ids(context, json, key, context.path());
    }

    private static List<ResourceLocation> ids(
            final ActionDecodeContext context,
            final JsonObject json,
            final String key,
            final String path) {
        final List<ResourceLocation> values = JsonAccess.idList(
                json,
                key,
                true,
                context.source(),
                path,
                context.report());
        // An oversized list is reported and cut to its first 256 entries. For example, 300 ids
        // become 256. The cut list is a subList view of the list returned by idList.
        if (values.size() > MAX_SELECTOR_VALUES) {
            context.report().error(
                    "LIST_TOO_LARGE",
                    context.source(),
                    JsonAccess.child(path, key),
                    "At most " + MAX_SELECTOR_VALUES + " values are allowed");
            return values.subList(0, MAX_SELECTOR_VALUES);
        }
        return values;
    }
}

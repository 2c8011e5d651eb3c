/*
 * Builds an EntitySelectorSpec from the target, relation, order, radius and limit fields. Each
 * enum field is parsed inside its own try, and when parse throws, the error is reported and a
 * fixed fallback is used. The numeric fields are bounded through JsonAccess. The default target
 * depends on the context's placement, and a final check warns when selector options are set for a
 * target other than nearby.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.EntityOrder;
import com.belmeza.talenteditor.domain.EntityRelation;
import com.belmeza.talenteditor.domain.EntitySelectorSpec;
import com.belmeza.talenteditor.domain.LivingEntityTarget;

final class EntitySelectorDecoderSupport {
    private EntitySelectorDecoderSupport() {
    }

    static EntitySelectorSpec selector(ActionDecodeContext context, JsonObject json) {
        // Trigger placements default to the event's entity and all others to self. A name that
        // fails to parse falls back to SELF in both cases.
        String defaultTarget = context.placement() == ActionPlacement.TRIGGER ? "event_entity" : "self";
        LivingEntityTarget target;
        try {
            target = LivingEntityTarget.parse(JsonAccess.string(json, "target", defaultTarget, false,
                    context.source(), context.path(), context.report()));
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_ENTITY_ACTION_TARGET", context.source(),
                    JsonAccess.child(context.path(), "target"),
                    "Expected self, event_entity, damage_source, or nearby");
            target = LivingEntityTarget.SELF;
        }
        EntityRelation relation;
        try {
            relation = EntityRelation.parse(JsonAccess.string(json, "relation", "any", false,
                    context.source(), context.path(), context.report()));
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_ENTITY_RELATION", context.source(),
                    JsonAccess.child(context.path(), "relation"),
                    "Expected any, ally, or enemy");
            relation = EntityRelation.ANY;
        }
        EntityOrder order;
        try {
            order = EntityOrder.parse(JsonAccess.string(json, "order", "nearest", false,
                    context.source(), context.path(), context.report()));
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_ENTITY_ORDER", context.source(),
                    JsonAccess.child(context.path(), "order"),
                    "Expected nearest, farthest, or random");
            order = EntityOrder.NEAREST;
        }
        // radius defaults to 4 within 0.5..64, and limit defaults to 64 within 1..256.
        double radius = JsonAccess.decimal(json, "radius", 4, 0.5D, 64,
                context.source(), context.path(), context.report());
        int limit = JsonAccess.integer(json, "limit", 64, 1, 256,
                context.source(), context.path(), context.report());
        // relation, order and limit are still decoded and stored for other targets. The warning
        // depends on the keys being present, so even "relation": "any" with target self warns.
        if (target != LivingEntityTarget.NEARBY && (json.has("relation") || json.has("order") || json.has("limit"))) {
            context.report().warning("SELECTOR_OPTION_IGNORED", context.source(), context.path(),
                    "relation, order, and limit only affect nearby targets");
        }
        return new EntitySelectorSpec(target, radius, relation, order, limit);
    }
}

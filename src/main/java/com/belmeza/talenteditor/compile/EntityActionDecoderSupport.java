/*
 * Reads the target and radius fields shared by entity action decoders such as the heal decoder,
 * reporting problems to the context instead of throwing.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.LivingEntityTarget;

final class EntityActionDecoderSupport {
    private EntityActionDecoderSupport() {
    }

    /**
     * Here both the default and the fallback after an unknown name are event_entity, unlike the
     * SELF fallback used for effect targets.
     */
    static LivingEntityTarget target(ActionDecodeContext context, JsonObject json) {
        try {
            return LivingEntityTarget.parse(JsonAccess.string(json, "target", "event_entity", false,
                    context.source(), context.path(), context.report()));
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_ENTITY_ACTION_TARGET", context.source(),
                    JsonAccess.child(context.path(), "target"),
                    "Expected self, event_entity, damage_source, or nearby");
            return LivingEntityTarget.EVENT_ENTITY;
        }
    }

    /**
     * radius defaults to 4 and is bounded to 0.5..64 by JsonAccess.decimal.
     */
    static double radius(ActionDecodeContext context, JsonObject json) {
        return JsonAccess.decimal(json, "radius", 4, 0.5D, 64, context.source(),
                context.path(), context.report());
    }
}

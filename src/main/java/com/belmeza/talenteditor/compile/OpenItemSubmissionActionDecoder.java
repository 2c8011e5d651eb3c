/*
 * Turns one action's JSON object into an OpenItemSubmissionAction, and only at trigger placement.
 * It checks that the requested item exists in the environment, then reads the count expression,
 * the timeout in ticks and the consume flag. Each of these is read with a default, so the method
 * always returns an action.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.OpenItemSubmissionAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class OpenItemSubmissionActionDecoder implements ActionDecoder {
    /**
     * Keys handed to JsonAccess.knownKeys as the ones accepted for this object.
     */
    private static final Set<String> FIELDS = Set.of(
            "type",
            "item",
            "count",
            "timeoutTicks",
            "consume");

    @Override
    public ResourceLocation id() {
        return OpenItemSubmissionAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER);
    }
    @Override
    public Optional<? extends CompiledAction> decode(
            final ActionDecodeContext context,
            final JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        final ResourceLocation item = JsonAccess.requiredId(
                json,
                "item",
                "minecraft:emerald",
                true,
                context.source(),
                context.path(),
                context.report());
        // An unknown item is an error only when no required mods are missing. If some are missing,
        // it is reported only as a warning.
        if (!context.environment().hasItem(item)) {
            if (context.missingMods().isEmpty()) {
                context.report().error(
                        "UNKNOWN_SUBMISSION_ITEM",
                        context.source(),
                        JsonAccess.child(context.path(), "item"),
                        "Submission item is not registered: " + item);
            } else {
                context.report().warning(
                        "SUBMISSION_ITEM_UNAVAILABLE_WITH_MISSING_MOD",
                        context.source(),
                        JsonAccess.child(context.path(), "item"),
                        "Submission item is unavailable while required mods are missing: " + item);
            }
        }
        // The timeout defaults to 600 ticks and is limited to 20..72000 ticks. At 20 ticks per
        // second that is 30 seconds, within a range of 1 second to 1 hour. Consume defaults to
        // true. The count is an expression with the default "1".
        return Optional.of(new OpenItemSubmissionAction(
                item,
                ExpressionDecoderSupport.expression(context, json, "count", "1"),
                JsonAccess.integer(json, "timeoutTicks", 600, 20, 72_000, context.source(), context.path(), context.report()),
                JsonAccess.bool(json, "consume", true, context.source(), context.path(), context.report())));
    }

}

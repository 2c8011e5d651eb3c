/*
 * Decodes an action object into a RevokeTalentAction, offered only in the trigger placement. The
 * talent id is read through JsonAccess.requiredId, which is given the context's talent id as a
 * string. The three retain flags are each read with a default of false, and decode returns a
 * present Optional.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.RevokeTalentAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class RevokeTalentActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
        "type", "talent", "retainEffects", "retainCategoryContribution", "retainTriggers");

    @Override
    public ResourceLocation id() {
        return RevokeTalentAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // Java evaluates the arguments left to right, so anything reported for talent reaches the
        // report before the retain flags are read.
        return Optional.of(new RevokeTalentAction(
            JsonAccess.requiredId(json, "talent", context.talentId().toString(), true,
                context.source(), context.path(), context.report()),
            JsonAccess.bool(json, "retainEffects", false, context.source(), context.path(), context.report()),
            JsonAccess.bool(json, "retainCategoryContribution", false, context.source(), context.path(),
                context.report()),
            JsonAccess.bool(json, "retainTriggers", false, context.source(), context.path(), context.report())));
    }
}

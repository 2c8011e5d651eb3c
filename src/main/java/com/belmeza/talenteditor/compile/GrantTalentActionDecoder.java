/*
 * Decodes a grant-talent action allowed only in the trigger and on-acquire placements. The talent
 * id is read with talent_editor:missing as its fallback and is not checked against any registry
 * here, so this decoder raises no error for an unknown talent. onlyIfNeverAcquired defaults to
 * true and synthesized to false, and all three values go straight into the action.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.GrantTalentAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class GrantTalentActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
            "type", "talent", "onlyIfNeverAcquired", "synthesized");

    @Override
    public ResourceLocation id() {
        return GrantTalentAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ON_ACQUIRE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        return Optional.of(new GrantTalentAction(
                JsonAccess.requiredId(json, "talent", "talent_editor:missing", true,
                        context.source(), context.path(), context.report()),
                JsonAccess.bool(json, "onlyIfNeverAcquired", true,
                        context.source(), context.path(), context.report()),
                JsonAccess.bool(json, "synthesized", false,
                        context.source(), context.path(), context.report())));
    }
}

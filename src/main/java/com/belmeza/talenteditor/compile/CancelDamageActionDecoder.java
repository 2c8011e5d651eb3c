/*
 * Decodes the cancel-damage action, allowed only in TRIGGER placement, which takes no settings.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CancelDamageAction;
import com.belmeza.talenteditor.domain.CompiledAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class CancelDamageActionDecoder implements ActionDecoder {
    @Override public ResourceLocation id() { return CancelDamageAction.TYPE; }
    @Override public Set<ActionPlacement> supportedPlacements() { return Set.of(ActionPlacement.TRIGGER); }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        // Only "type" is allowed, so any extra key is reported.
        JsonAccess.knownKeys(json, Set.of("type"), context.source(), context.path(), context.report());
        // Returns an action even when unknown keys were reported.
        return Optional.of(new CancelDamageAction());
    }
}

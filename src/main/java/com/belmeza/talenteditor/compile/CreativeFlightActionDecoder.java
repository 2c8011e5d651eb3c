/*
 * Decodes the creative flight action, which takes no settings. The JSON may contain only its type
 * key, and decode always returns a present Optional holding a new CreativeFlightAction. The action
 * is offered only for the ACTIVE placement.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.CreativeFlightAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class CreativeFlightActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of("type");

    @Override
    public ResourceLocation id() {
        return CreativeFlightAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.ACTIVE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(
            ActionDecodeContext context,
            JsonObject json
    ) {
        JsonAccess.knownKeys(
                json,
                FIELDS,
                context.source(),
                context.path(),
                context.report()
        );
        return Optional.of(new CreativeFlightAction());
    }
}

/*
 * Contract for decoding one JSON action of a single type id, limited to the placements the decoder
 * declares.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface ActionDecoder {
    ResourceLocation id();

    Set<ActionPlacement> supportedPlacements();

    /**
     * The decoders shown report problems to the context's report and still return an action.
     */
    Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json);
}

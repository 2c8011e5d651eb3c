/*
 * Decodes a heal action for the trigger placement only. target and radius come from
 * EntityActionDecoderSupport, so target defaults to event_entity and radius to 4 within 0.5..64.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.HealEntityAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class HealEntityActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of("type", "target", "amount", "radius");
    @Override public ResourceLocation id() { return HealEntityAction.TYPE; }
    @Override public Set<ActionPlacement> supportedPlacements() { return Set.of(ActionPlacement.TRIGGER); }
    @Override public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // amount defaults to 2 and is bounded to 1e-6..1e6, so zero and negative heals fall
        // outside the range. It is then narrowed to float for the action.
        float amount = (float) JsonAccess.decimal(json, "amount", 2.0D, 1.0E-6D, 1_000_000.0D, context.source(), context.path(), context.report());
        return Optional.of(new HealEntityAction(EntityActionDecoderSupport.target(context, json), amount, EntityActionDecoderSupport.radius(context, json)));
    }
}

/*
 * Decodes an effect-immunity action for the ACTIVE placement. After checking the keys against type
 * and effect, it hands reading and registry validation of the effect to
 * EffectActionDecoderSupport.effect and wraps the result, so the Optional is always present.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.EffectImmunityAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class EffectImmunityActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of("type", "effect");

    @Override
    public ResourceLocation id() {
        return EffectImmunityAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.ACTIVE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        return Optional.of(new EffectImmunityAction(EffectActionDecoderSupport.effect(context, json)));
    }
}

/*
 * Decodes an action object into a RemoveEffectAction, offered for trigger and item-use placements.
 * decode hands the accepted key names to JsonAccess.knownKeys, then reads the effect id and the
 * target through EffectActionDecoderSupport, and returns a present Optional.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.ActionTarget;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.RemoveEffectAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class RemoveEffectActionDecoder implements ActionDecoder {
    /**
     * Key names accepted in the action object, including type.
     */
    private static final Set<String> FIELDS = Set.of("type", "effect", "target");

    @Override
    public ResourceLocation id() {
        return RemoveEffectAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ITEM_USE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        final ResourceLocation effect = EffectActionDecoderSupport.effect(context, json);
        final ActionTarget target = EffectActionDecoderSupport.target(context, json);
        return Optional.of(new RemoveEffectAction(effect, target));
    }
}

/*
 * Decodes a give-draw-tokens action for the trigger, acquire, synthesize and remove placements.
 * Its only payload is amount, read as a numeric expression with "1" as the fallback text. A
 * missing or invalid amount is therefore reported while the action is still built with a valid
 * expression.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.GiveDrawTokensAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class GiveDrawTokensActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of("type", "amount");

    @Override
    public ResourceLocation id() {
        return GiveDrawTokensAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ON_ACQUIRE,
                ActionPlacement.ON_SYNTHESIZE, ActionPlacement.ON_REMOVE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        return Optional.of(new GiveDrawTokensAction(
                ExpressionDecoderSupport.expression(context, json, "amount", "1")));
    }
}

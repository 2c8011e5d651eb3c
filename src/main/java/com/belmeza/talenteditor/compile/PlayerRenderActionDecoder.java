/*
 * Turns one action's JSON object into a PlayerRenderAction, and only at active placement. The
 * object holds alpha and scale expressions, both defaulting to "1", plus a flag that hides the
 * nameplate.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.NumericExpression;
import com.belmeza.talenteditor.domain.PlayerRenderAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class PlayerRenderActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
            "type",
            "alpha",
            "scale",
            "hideNameplate");

    @Override
    public ResourceLocation id() {
        return PlayerRenderAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        // Active is the only placement this render action is offered for.
        return Set.of(ActionPlacement.ACTIVE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(
            final ActionDecodeContext context,
            final JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // Alpha and scale are expressions, not fixed numbers, and no range is checked here. Any
        // limit must be applied where they are evaluated.
        final NumericExpression alpha = ExpressionDecoderSupport.expression(
                context,
                json,
                "alpha",
                "1");
        final NumericExpression scale = ExpressionDecoderSupport.expression(
                context,
                json,
                "scale",
                "1");
        // The nameplate stays visible unless hideNameplate is given as true.
        final boolean hideNameplate = JsonAccess.bool(
                json,
                "hideNameplate",
                false,
                context.source(),
                context.path(),
                context.report());
        return Optional.of(new PlayerRenderAction(alpha, scale, hideNameplate));
    }
}

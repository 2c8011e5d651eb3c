/*
 * Decodes a HUD resource action for the ACTIVE placement from a state id, a maximum expression and
 * display settings, always returning the action with problems reported.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.HudResourceAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class HudResourceActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of("type", "state", "maximum", "color", "order", "showWhenFull");
    @Override public ResourceLocation id() { return HudResourceAction.TYPE; }
    @Override public Set<ActionPlacement> supportedPlacements() { return Set.of(ActionPlacement.ACTIVE); }
    @Override public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // state falls back to talent_editor:resource.
        ResourceLocation state = JsonAccess.requiredId(json, "state", "talent_editor:resource", true, context.source(), context.path(), context.report());
        // color is an RGB value limited to 0..0xFFFFFF with default 0x55AAFF, so the top byte must
        // be zero.
        int color = JsonAccess.integer(json, "color", 0x55AAFF, 0, 0xFFFFFF, context.source(), context.path(), context.report());
        // order is limited to -10000..10000 and defaults to 0.
        int order = JsonAccess.integer(json, "order", 0, -10_000, 10_000, context.source(), context.path(), context.report());
        // maximum is an expression with fallback "100", and showWhenFull defaults to true.
        return Optional.of(new HudResourceAction(state, ExpressionDecoderSupport.expression(context, json, "maximum", "100"), color, order, JsonAccess.bool(json, "showWhenFull", true, context.source(), context.path(), context.report())));
    }
}

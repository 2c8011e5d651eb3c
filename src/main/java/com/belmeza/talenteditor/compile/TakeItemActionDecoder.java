/*
 * Decodes an item-removal action: the item id is checked against the server environment and paired
 * with a count expression that defaults to "1". An unknown item is reported but the action is
 * still returned, so the report decides whether it can be used.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.TakeItemAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class TakeItemActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of("type", "item", "count");

    @Override public ResourceLocation id() { return TakeItemAction.TYPE; }
    @Override public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ON_ACQUIRE, ActionPlacement.ON_SYNTHESIZE,
            ActionPlacement.ON_REMOVE);
    }

    @Override public Optional<? extends CompiledAction> decode(
        ActionDecodeContext context, JsonObject json
    ) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // "minecraft:air" is only requiredId's fallback; the id it returns still goes through
        // hasItem below.
        ResourceLocation item = JsonAccess.requiredId(json, "item", "minecraft:air", true,
            context.source(), context.path(), context.report());
        if (!context.environment().hasItem(item)) {
            context.report().error("UNKNOWN_ITEM", context.source(),
                JsonAccess.child(context.path(), "item"),
                "Item is not registered in the current server environment: " + item);
        }
        // count is kept as an expression rather than a fixed integer, so it can be worked out
        // later instead of here.
        return Optional.of(new TakeItemAction(item,
            ExpressionDecoderSupport.expression(context, json, "count", "1")));
    }
}

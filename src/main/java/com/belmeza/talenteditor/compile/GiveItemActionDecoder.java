/*
 * Decodes a give-item action, allowed in the trigger, acquire, synthesize and remove placements.
 * It reads an item id, a count expression and a dropOverflow flag, and always returns the action
 * with problems reported along the way.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.GiveItemAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class GiveItemActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
            "type", "item", "count", "dropOverflow");

    @Override
    public ResourceLocation id() {
        return GiveItemAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ON_ACQUIRE,
                ActionPlacement.ON_SYNTHESIZE, ActionPlacement.ON_REMOVE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // minecraft:air is passed as the item fallback. An unregistered id is always an error,
        // whether or not mods are missing, unlike the attribute and effect checks, and the action
        // is still returned.
        ResourceLocation item = JsonAccess.requiredId(json, "item", "minecraft:air", true,
                context.source(), context.path(), context.report());
        if (!context.environment().hasItem(item)) {
            context.report().error("UNKNOWN_ITEM", context.source(),
                    JsonAccess.child(context.path(), "item"),
                    "Item is not registered in the current server environment: " + item);
        }
        // count falls back to the expression "1", and dropOverflow defaults to true.
        return Optional.of(new GiveItemAction(item,
                ExpressionDecoderSupport.expression(context, json, "count", "1"),
                JsonAccess.bool(json, "dropOverflow", true, context.source(),
                        context.path(), context.report())));
    }
}

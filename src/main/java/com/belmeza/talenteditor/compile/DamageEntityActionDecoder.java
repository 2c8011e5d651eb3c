/*
 * Decodes a damage action that is usable only in TRIGGER placement. After reporting keys other
 * than type, target, amount and radius, it reads amount with a default of 2 and bounds of 1.0E-6
 * to 1.0E6. It narrows that amount to float and hands target and radius parsing to
 * EntityActionDecoderSupport before building the DamageEntityAction.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.DamageEntityAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class DamageEntityActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
            "type", "target", "amount", "radius");

    @Override
    public ResourceLocation id() {
        return DamageEntityAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER);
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
        // The positive lower bound keeps in-range amounts above zero.
        float amount = (float) JsonAccess.decimal(
                json,
                "amount",
                2D,
                1.0E-6D,
                1.0E6D,
                context.source(),
                context.path(),
                context.report()
        );
        return Optional.of(new DamageEntityAction(
                EntityActionDecoderSupport.target(context, json),
                amount,
                EntityActionDecoderSupport.radius(context, json)
        ));
    }
}

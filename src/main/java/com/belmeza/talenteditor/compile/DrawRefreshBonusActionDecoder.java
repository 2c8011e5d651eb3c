/*
 * Decodes the draw refresh bonus action, which is available only in ACTIVE placement. It accepts
 * the keys type, amount and pools. It reads amount as an integer with a default of 1 and a range
 * of 1 to 100, and reads pools as an id list that is passed into the DrawRefreshBonusAction.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.DrawRefreshBonusAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class DrawRefreshBonusActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
            "type", "amount", "pools");

    @Override
    public ResourceLocation id() {
        return DrawRefreshBonusAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.ACTIVE);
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
        // The range starts at 1, so an amount of 0 lies outside what is accepted.
        int amount = JsonAccess.integer(
                json,
                "amount",
                1,
                1,
                100,
                context.source(),
                context.path(),
                context.report()
        );
        return Optional.of(new DrawRefreshBonusAction(
                amount,
                JsonAccess.idList(
                        json,
                        "pools",
                        true,
                        context.source(),
                        context.path(),
                        context.report()
                )
        ));
    }
}

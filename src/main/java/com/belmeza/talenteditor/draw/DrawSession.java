/*
 * Holds one player's pending draw offers from a pool, tied to a definition revision.
 */
package com.belmeza.talenteditor.draw;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record DrawSession(
        UUID id,
        UUID playerId,
        ResourceLocation poolId,
        long definitionRevision,
        List<ResourceLocation> offers,
        int refreshesRemaining) {

    public DrawSession {
        // List.copyOf yields an unmodifiable offers list and rejects null elements.
        offers = List.copyOf(offers);
    }
}

/*
 * Immutable snapshot of a player's draw session as sent to the client. It holds the session and
 * revision, the pool, the token and refresh counts, the icon size and luck, pity progress, the
 * per-rarity probabilities and the offered talents. The compact constructor validates the icon
 * size and copies both collections.
 */
package com.belmeza.talenteditor.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record DrawSessionView(
        UUID sessionId,
        long definitionRevision,
        ResourceLocation poolId,
        String poolName,
        int drawTokens,
        int refreshesRemaining,
        int iconSize,
        double luckValue,
        int pityProgress,
        int pityAfter,
        boolean pityActive,
        Map<ResourceLocation, Double> rarityProbabilities,
        List<PlayerTalentState.TalentView> offers
) {
    public DrawSessionView {
        // Accepts 8 to 64 inclusive, so the default of 64 passes.
        if (iconSize < 8 || iconSize > 64) {
            throw new IllegalArgumentException("iconSize must be 8-64");
        }
        // The map is copied into a LinkedHashMap to keep its order and wrapped read-only, and the
        // offers are copied as well, so later changes to the caller's collections don't reach the
        // view; List.copyOf also rejects null offers.
        rarityProbabilities = Collections.unmodifiableMap(new LinkedHashMap<>(rarityProbabilities));
        offers = List.copyOf(offers);
    }

    public DrawSessionView(
            UUID sessionId,
            long definitionRevision,
            ResourceLocation poolId,
            String poolName,
            int drawTokens,
            int refreshesRemaining,
            List<PlayerTalentState.TalentView> offers
    ) {
        // Defaults: icon size 64, luck 0.0, pityProgress and pityAfter 0, pity inactive, and no
        // rarity probabilities.
        this(
                sessionId,
                definitionRevision,
                poolId,
                poolName,
                drawTokens,
                refreshesRemaining,
                64,
                0.0,
                0,
                0,
                false,
                Map.of(),
                offers
        );
    }
}

/*
 * Holds a draw-refresh bonus amount of 1 to 100 and the pools it covers. An empty pool list covers
 * every pool.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record DrawRefreshBonusAction(int amount, List<ResourceLocation> pools) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "draw_refresh_bonus");
    /**
     * amount is checked before pools is copied, so a bad amount fails even when pools is null.
     */
    public DrawRefreshBonusAction(int amount, List<ResourceLocation> pools) { if (amount < 1 || amount > 100) throw new IllegalArgumentException("amount must be in range 1..100"); pools = List.copyOf(pools); this.amount = amount; this.pools = pools; }
    public boolean appliesTo(ResourceLocation poolId) { return pools.isEmpty() || pools.contains(poolId); }
    @Override public ResourceLocation type() { return TYPE; }
}

/*
 * Immutable enabled flag, weight and list of pool IDs; disabled() is the off state with zero
 * weight.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record OfferSettings(boolean enabled, double weight, List<ResourceLocation> pools) {
    public OfferSettings {
        // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null list
        // or null element.
        pools = List.copyOf(pools);
    }
    public static OfferSettings disabled() {
        return new OfferSettings(false, 0.0D, List.of());
    }
}

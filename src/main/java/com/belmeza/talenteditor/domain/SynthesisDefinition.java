/*
 * Synthesis settings: an enabled flag and the talents, counter amounts and item counts to consume.
 * Every collection is copied so later edits to the caller's inputs do not show here.
 */
package com.belmeza.talenteditor.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public record SynthesisDefinition(
        boolean enabled,
        List<ResourceLocation> consumeTalents,
        Map<ResourceLocation, Long> consumeCounters,
        Map<ResourceLocation, Integer> consumeItems) {
    public SynthesisDefinition {
        consumeTalents = List.copyOf(consumeTalents);
        // The copy goes through a LinkedHashMap, so the unmodifiable view keeps the caller's
        // iteration order.
        consumeCounters = Collections.unmodifiableMap(new LinkedHashMap<>(consumeCounters));
        consumeItems = Collections.unmodifiableMap(new LinkedHashMap<>(consumeItems));
    }

    /**
     * Disabled entry with nothing to consume.
     */
    public static SynthesisDefinition disabled() {
        return new SynthesisDefinition(false, List.of(), Map.of(), Map.of());
    }
}

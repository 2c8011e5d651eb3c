/*
 * Describes right-click use of a configured item: whether it is enabled, the cooldown, how many
 * items it consumes and the actions it runs.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;

public record ConfiguredItemUseDefinition(boolean enabled, int cooldownTicks, int consumeCount,
                                           List<CompiledAction> actions) {
    /**
     * Shared instance for items without use behaviour, with zero cooldown and consumption and no
     * actions.
     */
    public static final ConfiguredItemUseDefinition DISABLED =
            new ConfiguredItemUseDefinition(false, 0, 0, List.of());

    public ConfiguredItemUseDefinition {
        if (cooldownTicks < 0) {
            throw new IllegalArgumentException("cooldownTicks must not be negative");
        }
        if (consumeCount < 0) {
            throw new IllegalArgumentException("consumeCount must not be negative");
        }
        // Null actions or null elements throw; the stored list cannot be modified.
        actions = List.copyOf(actions);
    }
}

/*
 * Holds the facts a loot rule is matched against: dimension, the two entities involved and luck.
 * Null Optionals become empty and non-finite luck becomes 0, so EMPTY stands for a roll where
 * nothing is known.
 */
package com.belmeza.talenteditor.loot;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record ConfiguredItemLootContext(
        Optional<ResourceLocation> dimension,
        Optional<EntityView> thisEntity,
        Optional<EntityView> killerEntity,
        double luck
) {
    public static final ConfiguredItemLootContext EMPTY =
            new ConfiguredItemLootContext(Optional.empty(), Optional.empty(), Optional.empty(), 0.0d);

    public ConfiguredItemLootContext {
        dimension = dimension == null ? Optional.empty() : dimension;
        thisEntity = thisEntity == null ? Optional.empty() : thisEntity;
        killerEntity = killerEntity == null ? Optional.empty() : killerEntity;
        if (!Double.isFinite(luck)) {
            luck = 0.0d;
        }
    }

    public record EntityView(ResourceLocation type, Set<ResourceLocation> tags) {
        public EntityView {
            type = Objects.requireNonNull(type, "type");
            // Tags are copied into an immutable set, so later edits to the caller's set don't
            // reach the view; null tags or null elements throw.
            tags = Set.copyOf(Objects.requireNonNull(tags, "tags"));
        }
    }
}

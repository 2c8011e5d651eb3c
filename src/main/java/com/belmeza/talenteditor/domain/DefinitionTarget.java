/*
 * Pairs a definition kind with a resource id. The constructor rejects null for either one.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record DefinitionTarget(DefinitionKind kind, ResourceLocation id) {
    public DefinitionTarget { kind = Objects.requireNonNull(kind, "kind"); id = Objects.requireNonNull(id, "id"); }
}

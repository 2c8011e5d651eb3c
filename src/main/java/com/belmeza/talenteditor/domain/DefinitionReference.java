/*
 * Records that a definition of a given kind and ID uses a target definition, with the usage label
 * and the path where that reference sits.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record DefinitionReference(DefinitionTarget target, DefinitionKind sourceKind,
                                   ResourceLocation sourceId, String usage, String path) {
    /**
     * All five components are required; the compact constructor throws a NullPointerException
     * naming the first one that is null.
     */
    public DefinitionReference {
        target = Objects.requireNonNull(target, "target");
        sourceKind = Objects.requireNonNull(sourceKind, "sourceKind");
        sourceId = Objects.requireNonNull(sourceId, "sourceId");
        usage = Objects.requireNonNull(usage, "usage");
        path = Objects.requireNonNull(path, "path");
    }
}

/*
 * Immutable request naming a target resource, a page and a mutation, with an optional related
 * talent. open builds a request that changes nothing; mutate builds one that always carries a
 * related talent.
 */
package com.belmeza.talenteditor.client;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

record TalentTreeEditRequest(
        ResourceLocation target,
        Page page,
        Mutation mutation,
        Optional<ResourceLocation> relatedTalent
) {
    /**
     * Target, page and mutation must be non-null; a null relatedTalent becomes empty.
     */
    TalentTreeEditRequest {
        target = Objects.requireNonNull(target, "target");
        page = Objects.requireNonNull(page, "page");
        mutation = Objects.requireNonNull(mutation, "mutation");
        relatedTalent = relatedTalent == null ? Optional.empty() : relatedTalent;
    }

    static TalentTreeEditRequest open(ResourceLocation target, Page page) {
        return new TalentTreeEditRequest(target, page, Mutation.NONE, Optional.empty());
    }

    /**
     * Optional.of fails on a null relatedTalent, so a mutation always names one.
     */
    static TalentTreeEditRequest mutate(
            ResourceLocation target,
            Page page,
            Mutation mutation,
            ResourceLocation relatedTalent) {
        return new TalentTreeEditRequest(target, page, mutation, Optional.of(relatedTalent));
    }

    enum Page { TALENT, ACQUISITION, SYNTHESIS }
    enum Mutation { NONE, ADD, REMOVE }
}

/*
 * Applies an add or remove edit for a related talent to a TalentDraft and reports the outcome as a
 * Result. On the acquisition page the link is a TALENT requirement row. On the synthesis page it
 * is an entry in the consumed talent list. Both paths edit a copied collection and write it back
 * through the draft's update method only when something actually changed.
 */
package com.belmeza.talenteditor.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import net.minecraft.resources.ResourceLocation;

final class TalentRelationMutation {
    private TalentRelationMutation() {
    }

    /**
     * The checks run in order: NONE, then an absent related talent, then a self link, before the
     * page is consulted; the TALENT page never changes anything.
     */
    static Result apply(TalentDraft draft, TalentTreeEditRequest request) {
        if (request.mutation() == TalentTreeEditRequest.Mutation.NONE) {
            return Result.UNCHANGED;
        }
        ResourceLocation related = request.relatedTalent().orElse(null);
        if (related == null) {
            return Result.UNCHANGED;
        }
        if (related.equals(request.target())) {
            return Result.SELF_REFERENCE;
        }
        return switch (request.page()) {
            case ACQUISITION -> acquisition(draft, request.mutation(), related);
            case SYNTHESIS -> synthesis(draft, request.mutation(), related);
            case TALENT -> Result.UNCHANGED;
        };
    }

    private static Result acquisition(TalentDraft draft, TalentTreeEditRequest.Mutation mutation,
            ResourceLocation related) {
        TalentDraft.RequirementsDraft requirements = draft.requirements();
        // Non-editable requirements are left untouched and reported separately rather than as
        // UNCHANGED.
        if (!requirements.editable()) {
            return Result.ADVANCED_READ_ONLY;
        }
        // The draft is changed only through updateRequirements, so rows are edited on a copy.
        ArrayList<TalentDraft.RequirementRow> rows = new ArrayList<>(requirements.rows());
        boolean changed;
        if (mutation == TalentTreeEditRequest.Mutation.ADD) {
            boolean present = rows.stream().anyMatch(row -> row.type() == TalentDraft.RequirementType.TALENT
                    && row.target().equals(related));
            // Adding is idempotent: an existing TALENT row for the same target makes this
            // UNCHANGED, and new rows get the value 1L.
            changed = !present;
            if (changed) {
                rows.add(new TalentDraft.RequirementRow(TalentDraft.RequirementType.TALENT, related, 1L));
            }
        } else {
            // Every mutation other than ADD removes, and it drops all matching TALENT rows,
            // including duplicates.
            changed = rows.removeIf(row -> row.type() == TalentDraft.RequirementType.TALENT
                    && row.target().equals(related));
        }
        if (!changed) {
            return Result.UNCHANGED;
        }
        // The existing requirements mode is passed back unchanged.
        draft.updateRequirements(requirements.mode(), rows);
        return Result.CHANGED;
    }

    private static Result synthesis(TalentDraft draft, TalentTreeEditRequest.Mutation mutation,
            ResourceLocation related) {
        TalentDraft.SynthesisDraft synthesis = draft.synthesis();
        // The set drops duplicates and keeps the list order; add or remove returns false when
        // nothing changed.
        LinkedHashSet<ResourceLocation> talents = new LinkedHashSet<>(synthesis.consumeTalents());
        boolean changed = mutation == TalentTreeEditRequest.Mutation.ADD ? talents.add(related) : talents.remove(related);
        if (!changed) {
            return Result.UNCHANGED;
        }
        // Adding a talent switches synthesis on, while removing keeps the current flag, e.g.
        // disabled synthesis plus ADD is saved as enabled.
        draft.updateSynthesis(mutation == TalentTreeEditRequest.Mutation.ADD || synthesis.enabled(),
                new ArrayList<>(talents), synthesis.consumeCounters(), synthesis.consumeItems());
        return Result.CHANGED;
    }

    enum Result {
        CHANGED,
        UNCHANGED,
        ADVANCED_READ_ONLY,
        SELF_REFERENCE
    }
}

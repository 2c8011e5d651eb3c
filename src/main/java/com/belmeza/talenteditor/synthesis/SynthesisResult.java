/*
 * Reports the outcome of a synthesis check or attempt: a status, the target talent id, and an
 * optional id naming the talent, counter or item that was missing. Factory methods build the
 * success form and the failure forms.
 */
package com.belmeza.talenteditor.synthesis;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record SynthesisResult(
        Status status,
        ResourceLocation target,
        Optional<ResourceLocation> detail
) {
    public SynthesisResult {
        // A null detail becomes empty, so callers can always query the Optional.
        detail = detail == null ? Optional.empty() : detail;
    }

    public boolean successful() {
        // Only SUCCESS counts as successful; every other status is a failure.
        return status == Status.SUCCESS;
    }

    public static SynthesisResult success(ResourceLocation target) {
        return new SynthesisResult(Status.SUCCESS, target, Optional.empty());
    }

    public static SynthesisResult failed(Status status, ResourceLocation target) {
        return new SynthesisResult(status, target, Optional.empty());
    }

    public static SynthesisResult failed(
            Status status,
            ResourceLocation target,
            ResourceLocation detail
    ) {
        // Optional.of rejects null, so callers with no detail must use the two-argument overload.
        return new SynthesisResult(status, target, Optional.of(detail));
    }

    public enum Status {
        SUCCESS,
        TARGET_NOT_FOUND,
        TARGET_UNAVAILABLE,
        NOT_SYNTHESIZABLE,
        ALREADY_OWNED,
        REQUIREMENTS_NOT_MET,
        MISSING_TALENT,
        MISSING_COUNTER,
        MISSING_ITEM,
        PLAYER_DATA_UNAVAILABLE
    }
}

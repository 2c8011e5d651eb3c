/*
 * Holds the outcome of a draw action as a status plus an optional open session or resolved talent
 * id. The static factories build each valid shape, and the two helper methods group the statuses
 * into success and player-state-changing outcomes.
 */
package com.belmeza.talenteditor.draw;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record DrawResult(
        Status status,
        Optional<DrawSession> session,
        Optional<ResourceLocation> acquired) {

    /**
     * Null optionals are turned into empty ones, so callers can always call isPresent on session
     * and acquired.
     */
    public DrawResult {
        session = session == null ? Optional.empty() : session;
        acquired = acquired == null ? Optional.empty() : acquired;
    }

    /**
     * Returns true for READY, REFRESHED, ACQUIRED, DUPLICATE_COUNTER_GRANTED and
     * DUPLICATE_REFUNDED; DUPLICATE_REWARD_FULL and every rejection status give false.
     */
    public boolean success() {
        return status == Status.READY || status == Status.REFRESHED || changesPlayerState()
                || status == Status.DUPLICATE_REFUNDED;
    }

    /**
     * Returns true only for statuses that grant something to the player, which are a subset of
     * success.
     */
    public boolean changesPlayerState() {
        return status == Status.ACQUIRED || status == Status.DUPLICATE_COUNTER_GRANTED;
    }

    public static DrawResult session(Status status, DrawSession session) {
        return new DrawResult(status, Optional.of(session), Optional.empty());
    }

    public static DrawResult acquired(ResourceLocation talent) {
        return new DrawResult(Status.ACQUIRED, Optional.empty(), Optional.of(talent));
    }

    public static DrawResult resolved(Status status, ResourceLocation talent) {
        return new DrawResult(status, Optional.empty(), Optional.of(talent));
    }

    public static DrawResult failed(Status status) {
        return new DrawResult(status, Optional.empty(), Optional.empty());
    }

    public enum Status {
        READY,
        REFRESHED,
        ACQUIRED,
        DUPLICATE_REFUNDED,
        DUPLICATE_COUNTER_GRANTED,
        DUPLICATE_REWARD_FULL,
        POOL_NOT_FOUND,
        POOL_DISABLED,
        NO_DRAW_TOKEN,
        OWNED_LIMIT_REACHED,
        NO_ELIGIBLE_TALENT,
        SESSION_EXPIRED,
        REFRESH_EXHAUSTED,
        PAID_REFRESH_REQUIRES_TWO_TOKENS,
        OFFER_INVALID
    }
}

/*
 * Turns one action's JSON object into a PresentationTransformAction. It can only be placed at
 * acquire or synthesize. It reads a start tick, a duration, start and end values for alpha and
 * scale, a position offset on three axes, and a position mode. Each number comes with a default
 * and a fixed range. The mode is checked against two names. The method always returns an action.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.PresentationTransformAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class PresentationTransformActionDecoder implements ActionDecoder {
    /**
     * Keys handed to JsonAccess.knownKeys as the ones accepted for this object.
     */
    private static final Set<String> FIELDS = Set.of(
            "type",
            "atTick",
            "durationTicks",
            "alphaFrom",
            "alphaTo",
            "scaleFrom",
            "scaleTo",
            "offsetX",
            "offsetY",
            "offsetZ",
            "positionMode");


    @Override
    public ResourceLocation id() {
        return PresentationTransformAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.ON_ACQUIRE, ActionPlacement.ON_SYNTHESIZE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(
            final ActionDecodeContext context,
            final JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // The start tick uses 0..2400, the same range as the atTick in PlaySoundActionDecoder.
        final int at = JsonAccess.integer(
                json,
                "atTick",
                0,
                0,
                2400,
                context.source(),
                context.path(),
                context.report());
        // The duration defaults to 40 ticks and may be 2..200, which is 0.1 to 10 seconds at 20
        // ticks per second.
        final int duration = JsonAccess.integer(
                json,
                "durationTicks",
                40,
                2,
                200,
                context.source(),
                context.path(),
                context.report());
        // Alpha runs from 0 to 1. Both ends default to 1.0, so leaving them out means no fade.
        final double alphaFrom = JsonAccess.decimal(
                json,
                "alphaFrom",
                1.0D,
                0.0D,
                1.0D,
                context.source(),
                context.path(),
                context.report());
        final double alphaTo = JsonAccess.decimal(
                json,
                "alphaTo",
                1.0D,
                0.0D,
                1.0D,
                context.source(),
                context.path(),
                context.report());
        // Scale must stay within 0.1..4, which keeps it above zero. Both ends default to 1.0, so
        // leaving them out means no size change.
        final double scaleFrom = JsonAccess.decimal(
                json,
                "scaleFrom",
                1.0D,
                0.1D,
                4.0D,
                context.source(),
                context.path(),
                context.report());
        final double scaleTo = JsonAccess.decimal(
                json,
                "scaleTo",
                1.0D,
                0.1D,
                4.0D,
                context.source(),
                context.path(),
                context.report());
        // Each offset axis is limited to ±3 independently and defaults to 0.
        final double x = JsonAccess.decimal(
                json,
                "offsetX",
                0.0D,
                -3.0D,
                3.0D,
                context.source(),
                context.path(),
                context.report());
        final double y = JsonAccess.decimal(
                json,
                "offsetY",
                0.0D,
                -3.0D,
                3.0D,
                context.source(),
                context.path(),
                context.report());
        final double z = JsonAccess.decimal(
                json,
                "offsetZ",
                0.0D,
                -3.0D,
                3.0D,
                context.source(),
                context.path(),
                context.report());
        final String mode = JsonAccess.string(
                json,
                "positionMode",
                "return",
                false,
                context.source(),
                context.path(),
                context.report());
        // The match is exact and case-sensitive, so "Hold" is reported as invalid. An invalid mode
        // is still passed into the action unchanged.
        if (!Set.of("return", "hold").contains(mode)) {
            context.report().error(
                    "INVALID_PRESENTATION_POSITION_MODE",
                    context.source(),
                    JsonAccess.child(context.path(), "positionMode"),
                    "Expected return or hold");
        }
        return Optional.of(new PresentationTransformAction(
                at,
                duration,
                alphaFrom,
                alphaTo,
                scaleFrom,
                scaleTo,
                x,
                y,
                z,
                mode));
    }
}

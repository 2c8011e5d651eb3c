/*
 * Turns one action's JSON object into a ModifyEntityAttributeAction, and only at trigger
 * placement. It reads the fields in a fixed order: attribute, then operation, then amount, then
 * the two bounds, then target and radius. The order matters because the operation picks the
 * amount's default and checks. Each problem is reported to context.report() and replaced with a
 * fallback value. The method then goes on, so every path returns a present action. Target and
 * radius are read by the shared EntityActionDecoderSupport helpers.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.DamageOperation;
import com.belmeza.talenteditor.domain.LivingEntityTarget;
import com.belmeza.talenteditor.domain.ModifyEntityAttributeAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class ModifyEntityAttributeActionDecoder implements ActionDecoder {
    /**
     * Keys handed to JsonAccess.knownKeys as the ones accepted for this object. Any new field read
     * in decode needs its key added here as well.
     */
    private static final Set<String> FIELDS = Set.of(
            "type",
            "attribute",
            "operation",
            "amount",
            "minimum",
            "maximum",
            "target",
            "radius");

    @Override
    public ResourceLocation id() {
        return ModifyEntityAttributeAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        // Trigger is the only placement this action is offered for.
        return Set.of(ActionPlacement.TRIGGER);
    }

    @Override
    public Optional<? extends CompiledAction> decode(
            final ActionDecodeContext context,
            final JsonObject json) {
        JsonAccess.knownKeys(
                json,
                FIELDS,
                context.source(),
                context.path(),
                context.report());

        final ResourceLocation attribute = JsonAccess.requiredId(
                json,
                "attribute",
                "minecraft:generic.movement_speed",
                true,
                context.source(),
                context.path(),
                context.report());
        // An unregistered attribute is reported as an error, but the id is kept unchanged in the
        // returned action.
        if (!context.environment().hasAttribute(attribute)) {
            context.report().error(
                    "UNKNOWN_ATTRIBUTE",
                    context.source(),
                    JsonAccess.child(context.path(), "attribute"),
                    "Attribute is not registered in the current server environment: " + attribute);
        }

        DamageOperation operation;
        // If DamageOperation.parse rejects the text with IllegalArgumentException, the error is
        // reported and ADD is used instead.
        try {
            operation = DamageOperation.parse(JsonAccess.string(
                    json,
                    "operation",
                    "add",
                    false,
                    context.source(),
                    context.path(),
                    context.report()));
        } catch (final IllegalArgumentException exception) {
            context.report().error(
                    "INVALID_ATTRIBUTE_OPERATION",
                    context.source(),
                    JsonAccess.child(context.path(), "operation"),
                    "Expected add or multiply");
            operation = DamageOperation.ADD;
        }

        // The default is the neutral value for the chosen operation: 1.0 for multiply and 0.0 for
        // add. This is why the operation must be settled before the amount is read.
        double amount = JsonAccess.decimal(
                json,
                "amount",
                operation == DamageOperation.MULTIPLY ? 1.0D : 0.0D,
                -1_000_000_000.0D,
                1_000_000_000.0D,
                context.source(),
                context.path(),
                context.report());
        // Multipliers get a narrower range than the general ±1e9. For example, amount 2000 with
        // multiply is reported and reset to 1.0, not clamped to 1000.
        if (operation == DamageOperation.MULTIPLY
                && (amount < 0.0D || amount > 1_000.0D)) {
            context.report().error(
                    "ATTRIBUTE_MULTIPLIER_RANGE",
                    context.source(),
                    JsonAccess.child(context.path(), "amount"),
                    "Attribute multiplier must be 0..1000");
            amount = 1.0D;
        }
        // Both bound defaults sit at the edges of the permitted range, so leaving out minimum or
        // maximum means no narrower limit.
        double minimum = JsonAccess.decimal(
                json,
                "minimum",
                -1_000_000_000.0D,
                -1_000_000_000.0D,
                1_000_000_000.0D,
                context.source(),
                context.path(),
                context.report());
        double maximum = JsonAccess.decimal(
                json,
                "maximum",
                1_000_000_000.0D,
                -1_000_000_000.0D,
                1_000_000_000.0D,
                context.source(),
                context.path(),
                context.report());
        // Out-of-order bounds are repaired by raising maximum. For example, minimum 5 and maximum
        // 2 become 5..5, so the pair passed on is always ordered.
        if (minimum > maximum) {
            context.report().error(
                    "ATTRIBUTE_BOUNDS_ORDER",
                    context.source(),
                    context.path(),
                    "minimum must not exceed maximum");
            maximum = minimum;
        }

        final LivingEntityTarget target = EntityActionDecoderSupport.target(context, json);
        final double radius = EntityActionDecoderSupport.radius(context, json);
        return Optional.of(new ModifyEntityAttributeAction(
                attribute,
                operation,
                amount,
                minimum,
                maximum,
                target,
                radius));
    }
}

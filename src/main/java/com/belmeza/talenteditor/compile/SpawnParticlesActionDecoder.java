/*
 * Validates one particle-spawning action from its JSON object and builds a SpawnParticlesAction.
 * Each field is read through a JsonAccess helper that takes a default and records problems in the
 * context's report. The environment is asked whether the particle's mod is loaded and whether the
 * particle is registered. Problems are reported rather than thrown, so decoding carries on and an
 * action is still built; callers must check the report to learn whether it is usable. The
 * cross-field rules on placement and the particle budget run last, once every field has been read.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ParticleTint;
import com.belmeza.talenteditor.domain.SpawnParticlesAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class SpawnParticlesActionDecoder implements ActionDecoder {
    /**
     * Accepted key set handed to knownKeys for the whole action object.
     */
    private static final Set<String> FIELDS = Set.of(
        "type", "particle", "anchor", "motion", "count", "radius", "speed", "durationTicks",
        "intervalTicks", "viewDistance", "cooldownTicks", "previewCameraDistance", "atTick",
        "alphaFrom", "alphaTo", "colorFrom", "colorTo", "hueShiftDegrees", "sizeFrom", "sizeTo");

    @Override public ResourceLocation id() { return SpawnParticlesAction.TYPE; }
    /**
     * Particles may hang off triggers and the acquire, synthesize and remove hooks; the atTick
     * rule below narrows this further for delayed effects.
     */
    @Override public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ON_ACQUIRE,
            ActionPlacement.ON_SYNTHESIZE, ActionPlacement.ON_REMOVE);
    }

    @Override public Optional<? extends CompiledAction> decode(
        ActionDecodeContext context, JsonObject json
    ) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // "minecraft:end_rod" is the fallback given to requiredId; whatever id comes back is then
        // put through both environment checks.
        ResourceLocation particle = JsonAccess.requiredId(json, "particle", "minecraft:end_rod",
            true, context.source(), context.path(), context.report());
        // Two independent checks on the same id, so both errors can be reported together: the mod
        // named by the value from m_135827_ must be loaded, and the id must be a registered
        // particle.
        if (!context.environment().isModLoaded(particle.m_135827_())) {
            context.report().error("MISSING_PARTICLE_MOD", context.source(),
                JsonAccess.child(context.path(), "particle"),
                "The particle's mod is not loaded: " + particle.m_135827_());
        }
        if (!context.environment().hasParticle(particle)) {
            context.report().error("UNREGISTERED_PARTICLE", context.source(),
                JsonAccess.child(context.path(), "particle"),
                "Particle is not a registered simple particle type on the server: " + particle);
        }
        String anchor = JsonAccess.string(
            json, "anchor", "body", false, context.source(), context.path(), context.report());
        String motion = JsonAccess.string(
            json, "motion", "burst", false, context.source(), context.path(), context.report());
        // anchor and motion are read as free strings and only then matched against fixed sets, so
        // an unknown value is reported but still stored in the action.
        if (!Set.of("feet", "body", "head").contains(anchor)) {
            context.report().error("INVALID_PARTICLE_ANCHOR", context.source(),
                JsonAccess.child(context.path(), "anchor"), "Expected feet, body, or head");
        }
        if (!Set.of("burst", "inward", "outward", "spiral", "ring", "fountain").contains(motion)) {
            context.report().error("INVALID_PARTICLE_MOTION", context.source(),
                JsonAccess.child(context.path(), "motion"),
                "Expected burst, inward, outward, spiral, ring, or fountain");
        }
        // Each numeric call takes a default, a minimum and a maximum; for example, count defaults
        // to 8 within 1 to 32. durationTicks and intervalTicks also feed the budget check below.
        int count = JsonAccess.integer(
            json, "count", 8, 1, 32, context.source(), context.path(), context.report());
        double radius = JsonAccess.decimal(
            json, "radius", 0.7, 0.0, 4.0, context.source(), context.path(), context.report());
        double speed = JsonAccess.decimal(
            json, "speed", 0.03, 0.0, 0.3, context.source(), context.path(), context.report());
        int duration = JsonAccess.integer(
            json, "durationTicks", 1, 1, 60, context.source(), context.path(), context.report());
        int interval = JsonAccess.integer(
            json, "intervalTicks", 4, 1, 20, context.source(), context.path(), context.report());
        double viewDistance = JsonAccess.decimal(
            json, "viewDistance", 24.0, 4.0, 64.0, context.source(), context.path(), context.report());
        JsonAccess.decimal(
            json, "previewCameraDistance", 4.0, 2.0, 16.0,
            context.source(), context.path(), context.report());
        int cooldown = JsonAccess.integer(
            json, "cooldownTicks", 10, 0, 1200, context.source(), context.path(), context.report());
        int atTick = JsonAccess.integer(
            json, "atTick", 0, 0, 2400, context.source(), context.path(), context.report());
        double alphaFrom = JsonAccess.decimal(
            json, "alphaFrom", 1.0, 0.0, 1.0, context.source(), context.path(), context.report());
        double alphaTo = JsonAccess.decimal(
            json, "alphaTo", 1.0, 0.0, 1.0, context.source(), context.path(), context.report());
        String rawColorFrom = JsonAccess.string(
            json, "colorFrom", "", false, context.source(), context.path(), context.report());
        String rawColorTo = JsonAccess.string(
            json, "colorTo", "", false, context.source(), context.path(), context.report());
        // Both colours go through parseColor even when absent, and a malformed value comes back as
        // -1.
        int colorFrom = parseColor(context, rawColorFrom, "colorFrom");
        int colorTo = parseColor(context, rawColorTo, "colorTo");
        double hueShift = JsonAccess.decimal(
            json, "hueShiftDegrees", 0.0, -180.0, 180.0,
            context.source(), context.path(), context.report());
        double sizeFrom = JsonAccess.decimal(
            json, "sizeFrom", 1.0, 0.1, 4.0, context.source(), context.path(), context.report());
        double sizeTo = JsonAccess.decimal(
            json, "sizeTo", 1.0, 0.1, 4.0, context.source(), context.path(), context.report());
        // A delayed start is allowed only under acquire or synthesize placement; atTick 0 passes
        // anywhere, while atTick 5 on a trigger or remove action is reported.
        if (atTick > 0 && context.placement() != ActionPlacement.ON_ACQUIRE
            && context.placement() != ActionPlacement.ON_SYNTHESIZE) {
            context.report().error("PRESENTATION_TIMELINE_PLACEMENT", context.source(),
                JsonAccess.child(context.path(), "atTick"),
                "atTick is only supported for acquisition and synthesis actions");
        }
        // Total particles are count times emissions, where emissions = 1 + (duration - 1) /
        // interval in integer division. For example, count 32, durationTicks 60 and intervalTicks
        // 4 give 1 + 59/4 = 15 emissions and 480 particles, which is over 256; the defaults give
        // 8. The long cast keeps the product from overflowing int.
        if ((long) count * (1 + (duration - 1) / interval) > 256L) {
            context.report().error("PARTICLE_BUDGET", context.source(), context.path(),
                "Animation exceeds 256 particles");
        }
        // hueShift is narrowed to float here; the other decimals stay double.
        return Optional.of(new SpawnParticlesAction(
            particle, anchor, motion, count, radius, speed, duration, interval,
            viewDistance, cooldown, atTick, alphaFrom, alphaTo, colorFrom, colorTo,
            (float) hueShift, sizeFrom, sizeTo));
    }

    /**
     * Wraps ParticleTint.parse so that an IllegalArgumentException becomes an
     * INVALID_PARTICLE_COLOR error at the field's own path plus a -1 result, letting the rest of
     * the action decode.
     */
    private static int parseColor(ActionDecodeContext context, String raw, String field) {
        try {
            return ParticleTint.parse(raw);
        } catch (IllegalArgumentException exception) {
            context.report().error("INVALID_PARTICLE_COLOR", context.source(),
                JsonAccess.child(context.path(), field), "Expected #RRGGBB");
            return -1;
        }
    }
}

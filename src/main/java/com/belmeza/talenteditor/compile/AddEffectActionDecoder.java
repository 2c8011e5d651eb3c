/*
 * Decodes an add-effect action: checks for unknown keys, reads the effect and target through
 * shared helpers, then reads duration, amplifier and the three display flags. Out-of-range or
 * wrong values go to the report while an action is still returned.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.ActionTarget;
import com.belmeza.talenteditor.domain.AddEffectAction;
import com.belmeza.talenteditor.domain.CompiledAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class AddEffectActionDecoder implements ActionDecoder {
    /**
     * Only these keys are accepted; knownKeys reports any other key under the action's path.
     */
    private static final Set<String> FIELDS = Set.of("type", "effect", "durationTicks", "amplifier", "target", "ambient", "showParticles", "showIcon");
    @Override public ResourceLocation id() { return AddEffectAction.TYPE; }
    /**
     * Not accepted for ON_ACQUIRE, ON_SYNTHESIZE or ON_REMOVE.
     */
    @Override public Set<ActionPlacement> supportedPlacements() { return Set.of(ActionPlacement.ACTIVE, ActionPlacement.TRIGGER, ActionPlacement.ITEM_USE); }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        ResourceLocation effect = EffectActionDecoderSupport.effect(context, json);
        // Defaults to 100 ticks when absent and must fall between 1 and 72,000.
        int duration = JsonAccess.integer(json, "durationTicks", 100, 1, 72_000, context.source(), context.path(), context.report());
        // Amplifier defaults to 0 and is limited to 0 through 255.
        int amplifier = JsonAccess.integer(json, "amplifier", 0, 0, 255, context.source(), context.path(), context.report());
        ActionTarget target = EffectActionDecoderSupport.target(context, json);
        // An ACTIVE effect may only target SELF; the error is recorded under the "target" child
        // path, but the action is still built with the given target.
        if (context.placement() == ActionPlacement.ACTIVE && target != ActionTarget.SELF) {
            context.report().error("ACTIVE_EFFECT_TARGET_UNSUPPORTED", context.source(), JsonAccess.child(context.path(), "target"), "A maintained active effect can only target self");
        }
        // Defaults are ambient false, showParticles true and showIcon true.
        return Optional.of(new AddEffectAction(effect, duration, amplifier, target,
                JsonAccess.bool(json, "ambient", false, context.source(), context.path(), context.report()),
                JsonAccess.bool(json, "showParticles", true, context.source(), context.path(), context.report()),
                JsonAccess.bool(json, "showIcon", true, context.source(), context.path(), context.report())));
    }
}

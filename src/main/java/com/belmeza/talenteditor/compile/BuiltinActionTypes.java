/*
 * Builds the registry of every built-in action type by registering one decoder per type in a fixed
 * order, which becomes the iteration order of entries().
 */
package com.belmeza.talenteditor.compile;

public final class BuiltinActionTypes {
    /**
     * Only the static factory is used; the class is never instantiated.
     */
    private BuiltinActionTypes() {
    }

    /**
     * Each call creates new decoder instances and a new registry; if two of these decoders report
     * the same id, register throws IllegalArgumentException and no registry is produced.
     */
    public static ActionTypeRegistry create() {
        return ActionTypeRegistry.builder()
                .register(new AttributeModifierActionDecoder())
                .register(new DynamicAttributeModifierActionDecoder())
                .register(new CreativeFlightActionDecoder())
                .register(new AddEffectActionDecoder())
                .register(new RemoveEffectActionDecoder())
                .register(new EffectImmunityActionDecoder())
                .register(new DrawRefreshBonusActionDecoder())
                .register(new QueueDrawConstraintActionDecoder())
                .register(new ModifyDamageActionDecoder())
                .register(new CancelDamageActionDecoder())
                .register(new ModifyEntityAttributeActionDecoder())
                .register(new DamageEntityActionDecoder())
                .register(new HealEntityActionDecoder())
                .register(new ModifyNumericStateActionDecoder())
                .register(new ModifyDamageExpressionActionDecoder())
                .register(new AffectHealthExpressionActionDecoder())
                .register(new ModifyAttributeBaseExpressionActionDecoder())
                .register(new TimedAttributeModifierActionDecoder())
                .register(new GrantTalentActionDecoder())
                .register(new RevokeTalentActionDecoder())
                .register(new GiveItemActionDecoder())
                .register(new GiveDrawTokensActionDecoder())
                .register(new ModifyCounterActionDecoder())
                .register(new TakeItemActionDecoder())
                .register(new HudResourceActionDecoder())
                .register(new PlayerRenderActionDecoder())
                .register(new OpenItemSubmissionActionDecoder())
                .register(new PlaySoundActionDecoder())
                .register(new SpawnParticlesActionDecoder())
                .register(new PresentationTransformActionDecoder())
                .register(new ShowMessageActionDecoder())
                .build();
    }
}

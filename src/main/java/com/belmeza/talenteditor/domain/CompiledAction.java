/*
 * Common type of every compiled action. The sealed interface fixes the permitted records, so a
 * switch over a CompiledAction can be exhaustive, and each record reports a namespaced type id.
 */
package com.belmeza.talenteditor.domain;

import net.minecraft.resources.ResourceLocation;

public sealed interface CompiledAction permits
    AttributeModifierAction,
    DynamicAttributeModifierAction,
    CreativeFlightAction,
    AddEffectAction,
    RemoveEffectAction,
    EffectImmunityAction,
    ModifyDamageAction,
    CancelDamageAction,
    PlaySoundAction,
    ShowMessageAction,
    DrawRefreshBonusAction,
    QueueDrawConstraintAction,
    ModifyEntityAttributeAction,
    DamageEntityAction,
    HealEntityAction,
    ModifyNumericStateAction,
    ModifyDamageExpressionAction,
    AffectHealthExpressionAction,
    ModifyAttributeBaseExpressionAction,
    TimedAttributeModifierAction,
    GrantTalentAction,
    RevokeTalentAction,
    GiveItemAction,
    GiveDrawTokensAction,
    ModifyCounterAction,
    TakeItemAction,
    HudResourceAction,
    PlayerRenderAction,
    OpenItemSubmissionAction,
    SpawnParticlesAction,
    PresentationTransformAction,
    ConditionalAction {
    /**
     * ConditionalAction returns its delegate's id here instead of one of its own, so callers keyed
     * on type see the wrapped action.
     */
    ResourceLocation type();
}

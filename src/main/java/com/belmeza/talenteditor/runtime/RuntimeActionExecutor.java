/*
 * Runs compiled talent actions on the server for a player and reports whether each one changed
 * anything. `execute` checks an action's condition, unwraps it, then dispatches by action type
 * through a chain of instanceof tests that act on the owner, the event entity or entities chosen
 * by a selector spec; an unmatched type logs a warning and returns false. `executeLifecycle` walks
 * a list of actions with an event-less `Context`, sends delayed actions to the presentation
 * timeline, counts changes and reports random rolls through `RandomObservation`. A `Context` may
 * carry a `DamageAccess`, through which damage actions read and rewrite the pending damage amount.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.ActionTarget;
import com.belmeza.talenteditor.domain.AddEffectAction;
import com.belmeza.talenteditor.domain.AffectHealthExpressionAction;
import com.belmeza.talenteditor.domain.CancelDamageAction;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.DamageEntityAction;
import com.belmeza.talenteditor.domain.EntityOrder;
import com.belmeza.talenteditor.domain.EntityRelation;
import com.belmeza.talenteditor.domain.EntitySelectorSpec;
import com.belmeza.talenteditor.domain.GiveDrawTokensAction;
import com.belmeza.talenteditor.domain.GiveItemAction;
import com.belmeza.talenteditor.domain.GrantTalentAction;
import com.belmeza.talenteditor.domain.HealEntityAction;
import com.belmeza.talenteditor.domain.HealthOperation;
import com.belmeza.talenteditor.domain.LivingEntityTarget;
import com.belmeza.talenteditor.domain.ModifyAttributeBaseExpressionAction;
import com.belmeza.talenteditor.domain.ModifyCounterAction;
import com.belmeza.talenteditor.domain.ModifyDamageAction;
import com.belmeza.talenteditor.domain.ModifyDamageExpressionAction;
import com.belmeza.talenteditor.domain.ModifyEntityAttributeAction;
import com.belmeza.talenteditor.domain.ModifyNumericStateAction;
import com.belmeza.talenteditor.domain.OpenItemSubmissionAction;
import com.belmeza.talenteditor.domain.PlaySoundAction;
import com.belmeza.talenteditor.domain.PresentationTransformAction;
import com.belmeza.talenteditor.domain.QueueDrawConstraintAction;
import com.belmeza.talenteditor.domain.RemoveEffectAction;
import com.belmeza.talenteditor.domain.RevokeTalentAction;
import com.belmeza.talenteditor.domain.ShowMessageAction;
import com.belmeza.talenteditor.domain.SpawnParticlesAction;
import com.belmeza.talenteditor.domain.TakeItemAction;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.domain.TimedAttributeModifierAction;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.player.PlayerTalents;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class RuntimeActionExecutor {
    private RuntimeActionExecutor() {}

    /**
     * Returns true only when the action produced an observable change. The condition is tested on
     * the wrapped action before unwrapping, with both the event context and a numeric resolver
     * built from the same context fields.
     */
    public static boolean execute(CompiledAction action, Context context) {
        ServerPlayer owner = context.owner();
        if (!ActionConditionRuntime.active(action,
                ConditionEvaluator.eventContext(owner, context.eventEntity(), context.damageSource()),
                NumericExpressionRuntime.resolver(owner, context.eventEntity(), context.eventAmount(), context.currentDamage(), context.talentId()))) return false;
        // Unwrapping happens after the condition passes, so every branch below sees the inner
        // action type rather than the conditional wrapper.
        action = ConditionalAction.unwrap(action);
        if (action instanceof AddEffectAction effect) {
            // SELF picks the owner and any other target picks the event entity. When the event
            // entity is null, as in lifecycle runs, the instanceof test fails and the action
            // returns false.
            Entity target = effect.target() == ActionTarget.SELF ? owner : context.eventEntity();
            if (!(target instanceof LivingEntity living)) return false;
            // An effect id that the registry cannot resolve yields null, and the action then
            // reports no change instead of failing.
            MobEffect mobEffect = ForgeRegistries.MOB_EFFECTS.getValue(effect.effect());
            return mobEffect != null && living.m_7292_(new MobEffectInstance(mobEffect, effect.durationTicks(), effect.amplifier(), effect.ambient(), effect.showParticles(), effect.showIcon()));
        }
        if (action instanceof RemoveEffectAction effect) {
            Entity target = effect.target() == ActionTarget.SELF ? owner : context.eventEntity();
            if (!(target instanceof LivingEntity living)) return false;
            MobEffect mobEffect = ForgeRegistries.MOB_EFFECTS.getValue(effect.effect());
            return mobEffect != null && living.m_21195_(mobEffect);
        }
        if (action instanceof ModifyDamageAction modify) {
            // Damage actions need a `DamageAccess`. Lifecycle contexts pass null there, so these
            // actions always return false outside damage events.
            if (context.damage() == null) return false;
            float before = context.damage().amount();
            context.damage().amount(modify.apply(before));
            // Counts as a change only if the stored amount really differs. For example, modifying
            // 0.0 to 0.0 returns false even though the amount was written.
            return Float.compare(before, context.damage().amount()) != 0;
        }
        if (action instanceof ModifyDamageExpressionAction modify) {
            if (context.damage() == null) return false;
            float before = context.damage().amount();
            // The expression receives the pre-modification amount as its current-damage input, so
            // it reads the value before this action rewrites it.
            double value = NumericExpressionRuntime.evaluate(modify.expression(), owner, context.eventEntity(), context.eventAmount(), before, context.talentId());
            context.damage().amount(modify.apply(before, value));
            return Float.compare(before, context.damage().amount()) != 0;
        }
        if (action instanceof CancelDamageAction) {
            // An already canceled damage returns false, so a second cancel action is not counted
            // as a change.
            if (context.damage() == null || context.damage().canceled()) return false;
            // The amount is zeroed before cancelling, so later actions that read `currentDamage()`
            // see 0.
            context.damage().amount(0.0f);
            context.damage().cancel();
            return true;
        }
        if (action instanceof ModifyEntityAttributeAction modify) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(modify.attribute());
            if (attribute == null) return false;
            boolean changed = false;
            // Older actions that only carry a target and a radius are turned into a full selector
            // spec by `legacySelector`, so they share the selection logic used by the newer
            // actions.
            for (LivingEntity living : EntityTargetSelector.select(legacySelector(modify.target(), modify.radius()), owner, context.eventEntity(), context.damageSource())) {
                AttributeInstance instance = living.m_21051_(attribute);
                // Entities that lack this attribute are skipped rather than ending the loop, so
                // the other targets are still processed.
                if (instance == null) continue;
                double before = instance.m_22115_();
                double after = modify.apply(before);
                // The base value is written only when it differs, which keeps `changed` false for
                // no-op results.
                if (Double.compare(before, after) != 0) {
                    instance.m_22100_(after);
                    changed = true;
                }
            }
            return changed;
        }
        if (action instanceof ModifyAttributeBaseExpressionAction modify) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(modify.attribute());
            if (attribute == null) return false;
            boolean changed = false;
            for (LivingEntity living : EntityTargetSelector.select(modify.selector(), owner, context.eventEntity(), context.damageSource())) {
                AttributeInstance instance = living.m_21051_(attribute);
                if (instance == null) continue;
                double before = instance.m_22115_();
                // The expression is evaluated once per selected entity, with that entity in the
                // event-entity position, so each target can get a different value.
                double value = NumericExpressionRuntime.evaluate(modify.expression(), owner, living, context.eventAmount(), context.currentDamage(), context.talentId());
                // The result is clamped to the range [minimum, maximum]. If the operation yields
                // 23 and the maximum is 20, then 20 is written. If the minimum exceeds the
                // maximum, the minimum wins because `Math.max` is applied last.
                double after = Math.max(modify.minimum(), Math.min(modify.maximum(), modify.operation().apply(before, value)));
                if (Double.compare(before, after) != 0) {
                    instance.m_22100_(after);
                    changed = true;
                }
            }
            return changed;
        }
        if (action instanceof TimedAttributeModifierAction timed) {
            boolean changed = false;
            for (LivingEntity living : EntityTargetSelector.select(timed.selector(), owner, context.eventEntity(), context.damageSource())) {
                double value = NumericExpressionRuntime.evaluate(timed.expression(), owner, living, context.eventAmount(), context.currentDamage(), context.talentId());
                // `|=` always evaluates its right side, so the modifier is applied to every
                // selected entity even after an earlier one reported a change. The modifier key,
                // talent id and duration are handed to the service along with `owner.m_20148_()`.
                changed |= com.belmeza.talenteditor.runtime.TimedAttributeModifierService.apply(living, timed.attribute(), value, timed.operation(), timed.modifierKey(), owner.m_20148_(), context.talentId(), timed.durationTicks());
            }
            return changed;
        }
        if (action instanceof DamageEntityAction damage) {
            boolean changed = false;
            for (LivingEntity living : EntityTargetSelector.select(legacySelector(damage.target(), damage.radius()), owner, context.eventEntity(), context.damageSource())) {
                // The first argument is chosen between two values from `owner.m_269291_()`,
                // depending on whether the target is the owner itself.
                changed |= living.m_6469_(living == owner ? owner.m_269291_().m_269425_() : owner.m_269291_().m_269374_(owner), damage.amount());
            }
            return changed;
        }
        if (action instanceof HealEntityAction heal) {
            boolean changed = false;
            for (LivingEntity living : EntityTargetSelector.select(legacySelector(heal.target(), heal.radius()), owner, context.eventEntity(), context.damageSource())) {
                // Change is detected by comparing `m_21223_` before and after the call, so a call
                // that leaves it unchanged is not counted.
                float before = living.m_21223_();
                living.m_5634_(heal.amount());
                changed |= Float.compare(before, living.m_21223_()) != 0;
            }
            return changed;
        }
        if (action instanceof AffectHealthExpressionAction health) {
            boolean changed = false;
            for (LivingEntity living : EntityTargetSelector.select(health.selector(), owner, context.eventEntity(), context.damageSource())) {
                double signed = NumericExpressionRuntime.evaluate(health.expression(), owner, living, context.eventAmount(), context.currentDamage(), context.talentId());
                // The sign of the evaluated value chooses between damage and heal, and only the
                // bounded magnitude is applied. A magnitude of zero or less skips the entity
                // entirely.
                com.belmeza.talenteditor.domain.HealthOperation operation = health.resolvedOperation(signed);
                float magnitude = (float) health.boundedMagnitude(signed);
                if (magnitude <= 0.0f) continue;
                if (operation == com.belmeza.talenteditor.domain.HealthOperation.DAMAGE) {
                    changed |= living.m_6469_(living == owner ? owner.m_269291_().m_269425_() : owner.m_269291_().m_269374_(owner), magnitude);
                } else {
                    float before = living.m_21223_();
                    living.m_5634_(magnitude);
                    changed |= Float.compare(before, living.m_21223_()) != 0;
                }
            }
            return changed;
        }
        if (action instanceof ModifyNumericStateAction modify) {
            boolean changed = false;
            for (LivingEntity living : EntityTargetSelector.select(modify.selector(), owner, context.eventEntity(), context.damageSource())) {
                double before = EntityNumericStateService.get(living, modify.state());
                double value = NumericExpressionRuntime.evaluate(modify.expression(), owner, living, context.eventAmount(), context.currentDamage(), context.talentId());
                double after = Math.max(modify.minimum(), Math.min(modify.maximum(), modify.operation().apply(before, value)));
                // The state is written even when unchanged, but the HUD sync below goes out only
                // to players whose value actually moved.
                EntityNumericStateService.set(living, modify.state(), after);
                boolean valueChanged = Double.compare(before, after) != 0;
                changed |= valueChanged;
                if (valueChanged && living instanceof ServerPlayer changedPlayer) EditorNetwork.sendHudResources(changedPlayer);
            }
            return changed;
        }
        if (action instanceof QueueDrawConstraintAction queue) {
            // On success with a configured success counter, the counter is flagged as externally
            // changed and the owner is told which talent did it. The message falls back to the
            // unknown-talent key when the active snapshot has no talent for the context id.
            boolean changed = PlayerTalents.queueDrawConstraint(owner, queue);
            if (changed) {
                queue.successCounter().ifPresent(counterId -> TalentEditorMod.COUNTERS.markExternalChange(owner, counterId));
                if (queue.successCounter().isPresent()) {
                    TalentDefinition source = TalentEditorMod.SNAPSHOTS.active().talents().get(context.talentId());
                    owner.m_213846_(Component.m_237110_("message.talent_editor.search_success", source == null ? Component.m_237115_("message.talent_editor.unknown_talent") : source.name().component()));
                }
            }
            return changed;
        }
        if (action instanceof GrantTalentAction grant) return grantTalent(owner, grant);
        if (action instanceof RevokeTalentAction revoke) return revokeTalent(owner, revoke);
        if (action instanceof GiveItemAction give) return giveItem(owner, give, context);
        if (action instanceof GiveDrawTokensAction tokens) {
            // The evaluated amount is rounded and capped at 1,000,000. NaN, infinite or
            // non-positive results become 0 and return false; for example, 2.6 gives 3 tokens.
            int amount = boundedCount(NumericExpressionRuntime.evaluate(tokens.amount(), owner, context.eventEntity(), context.eventAmount(), context.currentDamage(), context.talentId()), 1_000_000);
            if (amount <= 0) return false;
            int before = PlayerTalents.drawTokens(owner);
            int after = PlayerTalents.addDrawTokens(owner, amount);
            // Player state is sent only when the token total actually moved, so an `addDrawTokens`
            // call that leaves the total unchanged is neither synced nor counted.
            if (after != before) EditorNetwork.sendPlayerState(owner, false);
            return after != before;
        }
        if (action instanceof ModifyCounterAction operation) {
            long before = PlayerTalents.counter(owner, operation.counter());
            double value = NumericExpressionRuntime.evaluate(operation.expression(), owner, context.eventEntity(), context.eventAmount(), context.currentDamage(), context.talentId());
            double computed = operation.operation().apply(before, value);
            // A non-finite result keeps the old value, so the action returns false. Otherwise the
            // value is clamped, then rounded; for example, 7.5 with a maximum of 10 becomes 8.
            long after = Double.isFinite(computed) ? Math.round(Math.max(operation.minimum(), Math.min(operation.maximum(), computed))) : before;
            if (after == before) return false;
            PlayerTalents.setCounter(owner, operation.counter(), after);
            // Flags the counter after the write so the counter tracking sees a value it did not
            // set itself.
            TalentEditorMod.COUNTERS.markExternalChange(owner, operation.counter());
            return true;
        }
        if (action instanceof TakeItemAction take) return takeItem(owner, take, context);
        if (action instanceof SpawnParticlesAction particles) return ParticleAnimationService.start(owner, particles);
        if (action instanceof PresentationTransformAction transform) return PresentationTransformService.start(owner, transform);
        if (action instanceof OpenItemSubmissionAction submission) {
            // The evaluated count is bounded to 0 through 4096, and a submission is opened only
            // for a positive count.
            int count = boundedCount(NumericExpressionRuntime.evaluate(submission.count(), owner, context.eventEntity(), context.eventAmount(), context.currentDamage(), context.talentId()), 4096);
            return count > 0 && TalentEditorMod.SUBMISSIONS.open(owner, submission.item(), count, submission.timeoutTicks(), submission.consume());
        }
        // Presentation actions run immediately here, with the synthesized flag false.
        if (action instanceof PlaySoundAction || action instanceof ShowMessageAction) return TalentPresentationService.executePresentation(owner, action, false);
        // Any action type not matched above ends here and is treated as no change.
        TalentEditorMod.LOGGER.warn("Ignored unsupported runtime action {}", action.type());
        return false;
    }

    /**
     * Returns how many actions reported a change. The shared context has no event entity, damage
     * source or damage access, an event amount of 0, and the given talent id.
     */
    public static int executeLifecycle(ServerPlayer player, ResourceLocation talentId, List<CompiledAction> actions, boolean synthesized) {
        int changes = 0;
        Context eventContext = new Context(player, null, null, 0.0, talentId, null);
        for (CompiledAction action : actions) {
            // Lifecycle runs use the overload that takes only the player and talent id, not the
            // event-based condition context used by `execute`.
            if (!ActionConditionRuntime.active(action, player, talentId)) continue;
            CompiledAction scheduled = ConditionalAction.unwrap(action);
            // Captured before the action runs, so `report` can compare the stored value with the
            // value afterwards.
            RandomObservation random = RandomObservation.capture(player, scheduled);
            // Delayed actions go to the timeline; the rest run immediately.
            boolean changed = PresentationTimelineService.atTick(scheduled) > 0 ? PresentationTimelineService.schedule(player, scheduled, synthesized) : scheduled instanceof PlaySoundAction || scheduled instanceof ShowMessageAction ? TalentPresentationService.executePresentation(player, scheduled, synthesized) : execute(scheduled, eventContext);
            // A roll is reported only when the action changed something, so a no-op roll stays
            // silent.
            if (changed) {
                changes++;
                random.report(player, talentId, scheduled);
            }
        }
        return changes;
    }

    /**
     * Checks run in order: the talent must exist in the active snapshot and be enabled and
     * available, pass the never-acquired rule when requested, and satisfy its acquire condition.
     * Attribute refresh, player sync and the acquired presentation follow only a successful grant.
     */
    private static boolean grantTalent(ServerPlayer player, GrantTalentAction action) {
        TalentDefinition definition = TalentEditorMod.SNAPSHOTS.active().talents().get(action.talent());
        if (definition == null || !definition.enabled() || !definition.available()) return false;
        if (action.onlyIfNeverAcquired() && PlayerTalents.hasEverAcquired(player, action.talent())) return false;
        if (!ConditionEvaluator.test(definition.acquireCondition(), player)) return false;
        if (!PlayerTalents.grant(player, action.talent())) return false;
        TalentAttributeRuntime.refresh(player);
        EditorNetwork.sendPlayerState(player, false);
        TalentEditorMod.PRESENTATIONS.acquired(player, definition, action.synthesized());
        return true;
    }

    /**
     * The definition is looked up before expiring, but only the removal presentation depends on
     * it. The refresh and sync still run when the snapshot no longer has the talent.
     */
    private static boolean revokeTalent(ServerPlayer player, RevokeTalentAction action) {
        TalentDefinition definition = TalentEditorMod.SNAPSHOTS.active().talents().get(action.talent());
        if (!PlayerTalents.expire(player, action.talent(), action.retainEffects(), action.retainCategoryContribution(), action.retainTriggers())) return false;
        if (definition != null) TalentEditorMod.PRESENTATIONS.removed(player, definition);
        TalentAttributeRuntime.refresh(player);
        EditorNetwork.sendPlayerState(player, false);
        return true;
    }

    /**
     * A configured item with the same id takes precedence over the registry item. Configured items
     * split into stacks of 64; registry items use the size from `m_41459_()`. For example, 130
     * registry items with a size of 64 go out as 64, 64 and 2.
     */
    private static boolean giveItem(ServerPlayer player, GiveItemAction action, Context context) {
        int total = boundedCount(NumericExpressionRuntime.evaluate(action.count(), player, context.eventEntity(), context.eventAmount(), context.currentDamage(), context.talentId()), 4096);
        if (total <= 0) return false;
        ConfiguredItemDefinition configured = TalentEditorMod.SNAPSHOTS.active().configuredItems().get(action.item());
        Item vanillaItem = configured == null ? ForgeRegistries.ITEMS.getValue(action.item()) : null;
        if (configured == null && vanillaItem == null) return false;
        boolean changed = false;
        int remaining = total;
        int maximumStack = configured == null ? vanillaItem.m_41459_() : 64;
        while (remaining > 0) {
            int count = Math.min(remaining, maximumStack);
            ItemStack stack = configured == null ? new ItemStack(vanillaItem, count) : ConfiguredItem.create(configured, count);
            remaining -= count;
            // Either of the two calls succeeding counts the stack as delivered, and the loop moves
            // on to the next stack.
            if (player.m_36356_(stack) || stack.m_41619_()) {
                changed = true;
                continue;
            }
            // Without `dropOverflow`, the first stack that is not delivered stops the loop. Its
            // count and all later stacks are never given, because `remaining` was already reduced.
            if (!action.dropOverflow()) break;
            player.m_36176_(stack, false);
            changed = true;
        }
        return changed;
    }

    /**
     * Removal is all or nothing: the first pass totals the matching items and returns false if
     * there are fewer than requested, so nothing is taken in part. For example, taking 10 from
     * slots holding 6 and 7 removes 6, then 4.
     */
    private static boolean takeItem(ServerPlayer player, TakeItemAction action, Context context) {
        int total = boundedCount(NumericExpressionRuntime.evaluate(action.count(), player, context.eventEntity(), context.eventAmount(), context.currentDamage(), context.talentId()), 4096);
        if (total <= 0) return false;
        int available = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (matches(stack, action.item())) available += stack.m_41613_();
        }
        if (available < total) return false;
        int remaining = total;
        for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!matches(stack, action.item())) continue;
            int amount = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(amount);
            remaining -= amount;
        }
        // These two calls run once after all slots have been shrunk, not once per slot.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        return true;
    }

    /**
     * Stacks that carry a configured-item id match only on that id, so a configured stack never
     * matches the id of its underlying registry item.
     */
    private static boolean matches(ItemStack stack, ResourceLocation itemId) {
        if (stack.m_41619_()) return false;
        java.util.Optional<ResourceLocation> configured = ConfiguredItem.definitionId(stack);
        return configured.map(itemId::equals).orElseGet(() -> itemId.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
    }

    /**
     * Rounds first, then clamps to [0, maximum]. With a maximum of 4096, an input of 2.5 gives 3,
     * -3 gives 0, 5000 gives 4096, and NaN gives 0.
     */
    private static int boundedCount(double value, int maximum) {
        if (!Double.isFinite(value)) return 0;
        return (int) Math.max(0, Math.min(maximum, Math.round(value)));
    }

    /**
     * Fills in the fixed values ANY, NEAREST and 256 for the selector fields that older actions do
     * not carry.
     */
    private static EntitySelectorSpec legacySelector(LivingEntityTarget target, double radius) {
        return new EntitySelectorSpec(target, radius, EntityRelation.ANY, EntityOrder.NEAREST, 256);
    }

    /**
     * A mutable view of the pending damage. Damage actions read and rewrite the amount through it
     * and mark it canceled.
     */
    public interface DamageAccess {
        float amount();
        void amount(float amount);
        boolean canceled();
        void cancel();
    }

    /**
     * `damage` is null outside damage events, and the damage actions check for that before
     * touching it.
     */
    public record Context(ServerPlayer owner, Entity eventEntity, DamageSource damageSource, double eventAmount, ResourceLocation talentId, DamageAccess damage) {
        /**
         * Returns 0 when there is no damage access, so expressions still get a number in lifecycle
         * runs.
         */
        public double currentDamage() {
            return damage == null ? 0.0 : damage.amount();
        }
    }

    // Snapshot of a value taken before a random()-driven action, used to report the rolled outcome.
    private record RandomObservation(double value, boolean eligible) {
        /**
         * Only three action types are observed, and only when their expression source contains the
         * text "random()". Every other action gets an ineligible observation that `report`
         * ignores.
         */
        private static RandomObservation capture(ServerPlayer player, CompiledAction action) {
            if (action instanceof ModifyAttributeBaseExpressionAction attribute && attribute.expression().source().contains("random()")) {
                var type = ForgeRegistries.ATTRIBUTES.getValue(attribute.attribute());
                var instance = type == null ? null : player.m_21051_(type);
                // Eligible only if the player has the attribute; otherwise no before value exists
                // to compare against.
                return new RandomObservation(instance == null ? 0.0 : instance.m_22115_(), instance != null);
            }
            if (action instanceof ModifyNumericStateAction state && state.expression().source().contains("random()")) {
                // State paths containing "friend_roll" are never reported.
                if (state.state().m_135815_().contains("friend_roll")) return new RandomObservation(0.0, false);
                return new RandomObservation(PlayerTalents.numericState(player, state.state()), true);
            }
            if (action instanceof GiveDrawTokensAction tokens && tokens.amount().source().contains("random()")) {
                return new RandomObservation(PlayerTalents.drawTokens(player), true);
            }
            return new RandomObservation(0.0, false);
        }

        /**
         * Re-reads the value after the action has run and picks a translatable label for the
         * message. It returns silently for unknown types or a missing attribute.
         */
        private void report(ServerPlayer player, ResourceLocation talentId, CompiledAction action) {
            if (!eligible) return;
            TalentDefinition talent = TalentEditorMod.SNAPSHOTS.active().talents().get(talentId);
            Component talentName = talent == null ? Component.m_237115_("message.talent_editor.unknown_talent") : talent.name().component();
            Component target;
            String delta;
            if (action instanceof ModifyAttributeBaseExpressionAction attribute) {
                var type = ForgeRegistries.ATTRIBUTES.getValue(attribute.attribute());
                var instance = type == null ? null : player.m_21051_(type);
                if (instance == null) return;
                double after = instance.m_22115_();
                target = Component.m_237115_(type.m_22087_());
                delta = switch (attribute.operation()) {
                    case ADD -> signed(after - value);
                    // For MULTIPLY the change is shown as a percentage: before 10 and after 15
                    // gives "+50%". A before value of 0 shows the new value instead, to avoid
                    // dividing by zero.
                    case MULTIPLY -> value == 0.0 ? compact(after) : signed((after / value - 1.0) * 100.0) + "%";
                    case SET -> compact(after);
                };
            } else if (action instanceof ModifyNumericStateAction state) {
                double after = PlayerTalents.numericState(player, state.state());
                String path = state.state().m_135815_();
                // The label is chosen by substrings of the state path. These cases show the stored
                // value itself, not its difference from the value before the roll.
                if (path.contains("armor_roll")) {
                    target = Component.m_237115_("attribute.name.generic.armor");
                    delta = signed(after);
                } else if (path.contains("damage_roll")) {
                    target = Component.m_237115_("message.talent_editor.random.final_damage");
                    delta = signed(after * 100.0) + "%";
                } else if (path.contains("shared_roll")) {
                    target = Component.m_237115_("message.talent_editor.random.health_attack");
                    delta = signed(after * 100.0) + "%";
                } else {
                    target = Component.m_237115_("message.talent_editor.random.value");
                    delta = compact(after);
                }
            } else if (action instanceof GiveDrawTokensAction) {
                target = Component.m_237115_("message.talent_editor.random.draw_tokens");
                // Shows the difference in draw tokens against the count captured before the action
                // ran.
                delta = signed(PlayerTalents.drawTokens(player) - value);
            } else {
                return;
            }
            player.m_213846_(Component.m_237110_("message.talent_editor.random_result", talentName, target, delta));
        }

        /**
         * Non-negative values, including zero, get a leading plus, so 0 prints as "+0".
         */
        private static String signed(double value) {
            String number = compact(value);
            return value >= 0.0 ? "+" + number : number;
        }

        private static String compact(double value) {
            // Whole numbers print without decimals. Other values are formatted to two places with
            // trailing zeros and a dangling point removed, so 1.5 gives "1.5" and 1.999 gives "2".
            if (value == Math.rint(value)) return Long.toString((long) value);
            return String.format(java.util.Locale.ROOT, "%.2f", value).replaceFirst("0+$", "").replaceFirst("\\.$", "");
        }
    }
}

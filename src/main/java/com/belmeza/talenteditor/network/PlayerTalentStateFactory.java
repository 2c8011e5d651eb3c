/*
 * Turns a runtime snapshot of talent definitions and a player's stored talent data into
 * size-capped view records for the client. build produces the owned-talent list alone, and
 * buildForPlayer calls it first and then adds synthesis targets, counter progress, HUD resources
 * and a combined render view, all read from the same snapshot. The talent, synthesis, counter,
 * description, effect and text lists are sorted or kept in order, cut at the MAX_ constants and
 * flagged as truncated where the state has a flag for it. Missing definitions never throw here:
 * they become placeholder views built by plain.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.domain.AttributeModifierAction;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.CounterRuleDefinition;
import com.belmeza.talenteditor.domain.DynamicAttributeModifierAction;
import com.belmeza.talenteditor.domain.DynamicAttributeSource;
import com.belmeza.talenteditor.domain.HudResourceAction;
import com.belmeza.talenteditor.domain.LocalizedText;
import com.belmeza.talenteditor.domain.PlayerRenderAction;
import com.belmeza.talenteditor.domain.RarityDefinition;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.player.PlayerTalents;
import com.belmeza.talenteditor.runtime.ActionConditionRuntime;
import com.belmeza.talenteditor.runtime.ConditionEvaluator;
import com.belmeza.talenteditor.runtime.NumericExpressionRuntime;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Builds bounded player-facing talent views.
 */
public final class PlayerTalentStateFactory {
    /**
     * Caps on how many entries each view list may hold; build and buildForPlayer set a truncated
     * flag when the talent, synthesis or counter cap is exceeded, while descriptions, effects and
     * costs are cut silently.
     */
    public static final int MAX_TALENTS = 2048;
    public static final int MAX_DESCRIPTIONS = 64;
    public static final int MAX_EFFECTS = 256;
    public static final int MAX_SYNTHESES = 512;
    public static final int MAX_COUNTERS = 4096;
    public static final int MAX_SYNTHESIS_COSTS = 256;
    /**
     * Longest string clipText lets through, counting the trailing ellipsis it adds.
     */
    public static final int MAX_TEXT_CHARACTERS = 1024;
    /**
     * Rarity id given to views of talents that are missing from the snapshot.
     */
    private static final ResourceLocation UNKNOWN_RARITY = new ResourceLocation("talent_editor", "unknown");

    private PlayerTalentStateFactory() {
    }

    /**
     * Convenience overload for callers with no draw tokens; it passes 0.
     */
    public static PlayerTalentState build(RuntimeSnapshot snapshot, Collection<ResourceLocation> ownedTalents) {
        return build(snapshot, ownedTalents, 0);
    }

    /**
     * Duplicates are removed and ids are sorted by their string form before the cap is applied, so
     * the same set always yields the same first 2048 views in the same order.
     */
    public static PlayerTalentState build(RuntimeSnapshot snapshot,
                                          Collection<ResourceLocation> ownedTalents,
                                          int drawTokens) {
        List<ResourceLocation> owned = ownedTalents.stream()
                .distinct()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
        // Truncation is judged on the distinct count, so 2049 distinct ids set the flag while 2049
        // ids with one duplicate do not.
        boolean truncated = owned.size() > MAX_TALENTS;
        ArrayList<PlayerTalentState.TalentView> views = new ArrayList<>();
        owned.stream().limit(MAX_TALENTS).forEach(id -> views.add(view(snapshot, id)));
        // Negative draw-token counts are reported as 0.
        return new PlayerTalentState(snapshot.revision(), Math.max(0, drawTokens), truncated, views);
    }

    /**
     * Reads all player data first, then fills the base talent list via build and reuses its
     * revision, tokens, flag and views in the final record.
     */
    public static PlayerTalentState buildForPlayer(RuntimeSnapshot snapshot,
                                                   ServerPlayer player) {
        Set<ResourceLocation> owned = PlayerTalents.owned(player);
        Set<ResourceLocation> effectSources = PlayerTalents.activeSources(player);
        Set<ResourceLocation> categorySources = PlayerTalents.categorySources(player);
        PlayerTalentState base = build(snapshot, owned, PlayerTalents.drawTokens(player));
        ConditionEvaluator.Context context = ConditionEvaluator.context(player);
        // Synthesis targets are talents with synthesis enabled that are enabled, available and not
        // yet owned, sorted by id so the 512 cap cuts a stable tail.
        List<TalentDefinition> targets = snapshot.talents().values().stream()
                .filter(talent -> talent.synthesis().enabled())
                .filter(TalentDefinition::enabled)
                .filter(TalentDefinition::available)
                .filter(talent -> !owned.contains(talent.id()))
                .sorted(Comparator.comparing(talent -> talent.id().toString()))
                .toList();
        boolean truncated = targets.size() > MAX_SYNTHESES;
        List<PlayerTalentState.SynthesisView> syntheses = targets.stream()
                .limit(MAX_SYNTHESES)
                .map(target -> synthesisView(snapshot, target, context))
                .toList();
        Map<ResourceLocation, Long> storedCounters = PlayerTalents.counters(player);
        Set<ResourceLocation> history = PlayerTalents.talentHistory(player);
        // Defined counters come first, filtered and sorted; stored ids with no definition and a
        // non-zero value are appended after them, and the set drops any id already present so each
        // counter appears once.
        LinkedHashSet<ResourceLocation> counterIds = new LinkedHashSet<>(snapshot.counterBookIds().stream()
                .filter(id -> shouldDisplayCounter(snapshot, id, storedCounters, history, categorySources))
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList());
        storedCounters.keySet().stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .filter(id -> !snapshot.counters().containsKey(id))
                .filter(id -> storedCounters.getOrDefault(id, 0L) != 0L)
                .forEach(counterIds::add);
        boolean countersTruncated = counterIds.size() > MAX_COUNTERS;
        List<PlayerTalentState.CounterProgressView> counters = counterIds.stream()
                .limit(MAX_COUNTERS)
                .map(id -> counterView(snapshot, id, counterValue(snapshot, id,
                        storedCounters.getOrDefault(id, 0L), categorySources)))
                .toList();
        List<PlayerTalentState.HudResourceView> hudResources = hudResources(snapshot, player, effectSources);
        PlayerTalentState.RenderView render = renderView(snapshot, player, effectSources);
        return new PlayerTalentState(base.definitionRevision(), base.drawTokens(), base.truncated(),
                base.talents(), truncated, syntheses, countersTruncated, counters, hudResources, render);
    }

    /**
     * Multiplies alpha and scale across every active render action and ORs the nameplate flags, so
     * two actions with alpha 0.5 give 0.25; with no matching actions the result is 1, 1 and false.
     */
    public static PlayerTalentState.RenderView renderView(RuntimeSnapshot snapshot,
                                                          ServerPlayer player,
                                                          Set<ResourceLocation> sources) {
        double alpha = 1.0D;
        double scale = 1.0D;
        boolean hideNameplate = false;
        for (ResourceLocation id : sources) {
            TalentDefinition talent = snapshot.talents().get(id);
            if (talent == null || !talent.enabled() || !talent.available()) continue;
            for (CompiledAction configured : talent.activeEffects()) {
                // The condition is tested on the wrapped action, and only then is it unwrapped to
                // check its type.
                if (!ActionConditionRuntime.active(configured, player, id)) continue;
                CompiledAction action = ConditionalAction.unwrap(configured);
                if (action instanceof PlayerRenderAction render) {
                    alpha *= NumericExpressionRuntime.evaluate(render.alpha(), player, player, 0.0D, 0.0D, id);
                    scale *= NumericExpressionRuntime.evaluate(render.scale(), player, player, 0.0D, 0.0D, id);
                    hideNameplate |= render.hideNameplate();
                }
            }
        }
        return new PlayerTalentState.RenderView(alpha, scale, hideNameplate);
    }

    /**
     * Unlike renderView, this checks only whether an unwrapped render action exists on an enabled,
     * available source talent; action conditions are not evaluated.
     */
    public static boolean hasRenderAction(RuntimeSnapshot snapshot, Set<ResourceLocation> sources) {
        for (ResourceLocation id : sources) {
            TalentDefinition talent = snapshot.talents().get(id);
            if (talent != null && talent.enabled() && talent.available() && talent.activeEffects().stream()
                    .map(ConditionalAction::unwrap)
                    .anyMatch(PlayerRenderAction.class::isInstance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers one view per active HUD action, with the current value read from the player's
     * numeric state and the maximum evaluated now for this player.
     */
    public static List<PlayerTalentState.HudResourceView> hudResources(RuntimeSnapshot snapshot,
                                                                       ServerPlayer player,
                                                                       Set<ResourceLocation> sources) {
        ArrayList<PlayerTalentState.HudResourceView> values = new ArrayList<>();
        for (ResourceLocation id : sources) {
            TalentDefinition talent = snapshot.talents().get(id);
            if (talent == null || !talent.enabled() || !talent.available()) continue;
            for (CompiledAction configured : talent.activeEffects()) {
                if (!ActionConditionRuntime.active(configured, player, id)) continue;
                CompiledAction action = ConditionalAction.unwrap(configured);
                if (action instanceof HudResourceAction hud) {
                    double maximum = NumericExpressionRuntime.evaluate(hud.maximum(), player, player, 0.0D, 0.0D, id);
                    values.add(new PlayerTalentState.HudResourceView(hud.state(), styled(talent.name()),
                            PlayerTalents.numericState(player, hud.state()), maximum, hud.color(), hud.order(), hud.showWhenFull()));
                }
            }
        }
        // One entry per state, keeping the lowest order.
        LinkedHashMap<ResourceLocation, PlayerTalentState.HudResourceView> unique = new LinkedHashMap<>();
        // Sorting by order, then state id, before putIfAbsent means the first entry kept for a
        // state is the one with the lowest order; at most 32 states are returned.
        values.stream().sorted(Comparator.comparingInt(PlayerTalentState.HudResourceView::order)
                        .thenComparing(value -> value.state().toString()))
                .forEach(value -> unique.putIfAbsent(value.state(), value));
        return unique.values().stream().limit(32).toList();
    }

    /**
     * Negative stored values are shown as 0; an undefined counter gets a placeholder name, an
     * empty event name and both flags false, while a defined one is active only when enabled and
     * available.
     */
    public static PlayerTalentState.CounterProgressView counterView(RuntimeSnapshot snapshot,
                                                                    ResourceLocation id,
                                                                    long current) {
        CounterRuleDefinition counter = snapshot.counters().get(id);
        if (counter == null) {
            return new PlayerTalentState.CounterProgressView(id, plain("未知计数器"), "",
                    Math.max(0L, current), 1_000_000_000_000L, false, false);
        }
        return new PlayerTalentState.CounterProgressView(id, styled(counter.name()),
                counter.event().serializedName(), Math.max(0L, current),
                counter.maximum(), true, counter.enabled() && counter.available());
    }

    /**
     * An undefined counter shows only when its stored value is non-zero; a category counter shows
     * once any talent ever held is in that category; a counter with required talents shows once
     * any of them was held; otherwise it always shows.
     */
    private static boolean shouldDisplayCounter(RuntimeSnapshot snapshot,
                                                ResourceLocation id,
                                                Map<ResourceLocation, Long> storedCounters,
                                                Set<ResourceLocation> history,
                                                Set<ResourceLocation> categorySources) {
        CounterRuleDefinition counter = snapshot.counters().get(id);
        if (counter == null) return storedCounters.getOrDefault(id, 0L) != 0L;
        if (counter.displayCategory().isPresent()) {
            ResourceLocation category = counter.displayCategory().orElseThrow();
            // History ids with no definition in the snapshot are skipped rather than counted.
            return history.stream().map(snapshot.talents()::get).filter(Objects::nonNull)
                    .anyMatch(talent -> talent.categories().contains(category));
        }
        if (!counter.requiredTalents().isEmpty()) {
            return counter.requiredTalents().stream().anyMatch(history::contains);
        }
        return true;
    }

    /**
     * For counters with a display category the stored number is ignored and replaced by the
     * current category count.
     */
    private static long counterValue(RuntimeSnapshot snapshot,
                                     ResourceLocation id,
                                     long stored,
                                     Set<ResourceLocation> categorySources) {
        CounterRuleDefinition counter = snapshot.counters().get(id);
        return counter != null && counter.displayCategory().isPresent()
                ? categoryCount(snapshot, categorySources, counter.displayCategory().orElseThrow())
                : stored;
    }

    /**
     * Counts source talents that exist, are enabled and available, and list the category; three
     * such sources give 3.
     */
    private static long categoryCount(RuntimeSnapshot snapshot,
                                      Set<ResourceLocation> sources,
                                      ResourceLocation category) {
        return sources.stream().map(snapshot.talents()::get).filter(Objects::nonNull)
                .filter(talent -> talent.enabled() && talent.available() && talent.categories().contains(category))
                .count();
    }

    /**
     * Builds a talent card; unknown ids get placeholder name and rarity, a grey colour, no icon,
     * all flags false and empty lists.
     */
    public static PlayerTalentState.TalentView view(RuntimeSnapshot snapshot, ResourceLocation id) {
        TalentDefinition talent = snapshot.talents().get(id);
        if (talent == null) {
            return new PlayerTalentState.TalentView(id, plain("未知天赋"), UNKNOWN_RARITY,
                    plain("未知稀有度"), 0xFF808080, Optional.empty(),
                    false, false, false, List.of(), List.of());
        }
        // A talent whose rarity is missing still renders, with the placeholder rarity name and
        // grey colour.
        RarityDefinition rarity = snapshot.rarities().get(talent.rarity());
        PlayerTalentState.StyledTextView rarityName = rarity == null ? plain("未知稀有度") : styled(rarity.name());
        int rarityColor = rarity == null ? 0xFF808080 : rarity.color();
        List<PlayerTalentState.StyledTextView> description = talent.description().stream()
                .limit(MAX_DESCRIPTIONS).map(PlayerTalentStateFactory::styled).toList();
        ArrayList<PlayerTalentState.AttributeEffectView> effects = new ArrayList<>();
        // Only plain and dynamic attribute modifiers become effect entries; other action types are
        // skipped and do not use up the 256 slots.
        for (CompiledAction configured : talent.activeEffects()) {
            CompiledAction action = ConditionalAction.unwrap(configured);
            // Checked before adding, so the list stops at exactly MAX_EFFECTS entries.
            if (effects.size() >= MAX_EFFECTS) break;
            if (action instanceof AttributeModifierAction attribute) {
                effects.add(new PlayerTalentState.AttributeEffectView(attribute.attribute(), attribute.amount(),
                        attribute.operation().name().toLowerCase(Locale.ROOT),
                        attribute.showInDescription(), ""));
            } else if (action instanceof DynamicAttributeModifierAction dynamic) {
                // Dynamic modifiers report their base as the amount and carry the readable formula
                // alongside it.
                effects.add(new PlayerTalentState.AttributeEffectView(dynamic.attribute(), dynamic.base(),
                        dynamic.operation().name().toLowerCase(Locale.ROOT),
                        dynamic.showInDescription(), dynamicFormula(dynamic)));
            }
        }
        return new PlayerTalentState.TalentView(talent.id(), styled(talent.name()), talent.rarity(), rarityName,
                rarityColor, talent.icon(), true, talent.enabled() && talent.available(),
                talent.showGeneratedEffects(), description, effects);
    }

    /**
     * Longer text keeps its first 1023 characters plus an ellipsis, so a 1500-character value
     * comes back as 1024 characters; a null value throws when its length is read.
     */
    public static String clipText(String value) {
        if (value.length() <= MAX_TEXT_CHARACTERS) return value;
        return value.substring(0, MAX_TEXT_CHARACTERS - 1) + "…";
    }

    /**
     * Renders the modifier as text, e.g. base 1, counter source, scale 0.5, bounds 0 and 10 give
     * "clamp(1 + counter[ns:id] × 0.5, 0, 10)"; a counter source with no counter id throws from
     * orElseThrow.
     */
    private static String dynamicFormula(DynamicAttributeModifierAction action) {
        String source = action.source()
                == DynamicAttributeSource.COUNTER
                ? "counter[" + action.counter().orElseThrow() + "]"
                : action.source().serializedName();
        return "clamp(" + compact(action.base()) + " + " + source + " × "
                + compact(action.scale()) + ", " + compact(action.minimum()) + ", "
                + compact(action.maximum()) + ")";
    }

    /**
     * Whole numbers print without a decimal point (2.0 gives "2"); others print to eight places
     * with trailing zeros and any bare point removed (1.5 gives "1.5").
     */
    private static String compact(double value) {
        if (value == Math.rint(value)) return Long.toString((long) value);
        return String.format(Locale.ROOT, "%.8f", value)
                .replaceFirst("0+$", "").replaceFirst("\\.$", "");
    }

    /**
     * Fills one shared budget of 256 cost rows: talents in their given order first, then counters,
     * then items, each of the last two sorted by id and limited to what is left.
     */
    private static PlayerTalentState.SynthesisView synthesisView(RuntimeSnapshot snapshot,
                                                                 TalentDefinition target,
                                                                 ConditionEvaluator.Context context) {
        ArrayList<PlayerTalentState.SynthesisCostView> costs = new ArrayList<>();
        target.synthesis().consumeTalents().stream().limit(MAX_SYNTHESIS_COSTS).forEach(id ->
                costs.add(new PlayerTalentState.SynthesisCostView(
                        PlayerTalentState.SynthesisCostType.TALENT, id,
                        synthesisCostName(snapshot, PlayerTalentState.SynthesisCostType.TALENT, id),
                        1L, context.talents().contains(id) ? 1L : 0L)));
        int remaining = MAX_SYNTHESIS_COSTS - costs.size();
        target.synthesis().consumeCounters().entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .limit(remaining)
                .forEach(entry -> costs.add(new PlayerTalentState.SynthesisCostView(
                        PlayerTalentState.SynthesisCostType.COUNTER, entry.getKey(),
                        synthesisCostName(snapshot, PlayerTalentState.SynthesisCostType.COUNTER, entry.getKey()),
                        entry.getValue(), context.counters().getOrDefault(entry.getKey(), 0L))));
        remaining = MAX_SYNTHESIS_COSTS - costs.size();
        target.synthesis().consumeItems().entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .limit(remaining)
                .forEach(entry -> costs.add(new PlayerTalentState.SynthesisCostView(
                        PlayerTalentState.SynthesisCostType.ITEM, entry.getKey(),
                        synthesisCostName(snapshot, PlayerTalentState.SynthesisCostType.ITEM, entry.getKey()),
                        entry.getValue(), context.itemCounts().getOrDefault(entry.getKey(), 0))));
        // The acquire condition is reported on its own, so the client can tell an unmet condition
        // apart from unmet costs.
        boolean conditionMet = ConditionEvaluator.test(target.acquireCondition(), context);
        // A truncated cost list is never reported as ready.
        boolean ready = conditionMet
                && costs.stream().allMatch(PlayerTalentState.SynthesisCostView::satisfied)
                && costs.size() == target.synthesis().consumeTalents().size()
                        + target.synthesis().consumeCounters().size()
                        + target.synthesis().consumeItems().size();
        return new PlayerTalentState.SynthesisView(view(snapshot, target.id()), conditionMet, ready, costs);
    }

    /**
     * Picks the display name by cost type; items look first at configured items, then at the
     * game's item registry.
     */
    private static PlayerTalentState.StyledTextView synthesisCostName(
            RuntimeSnapshot snapshot,
            PlayerTalentState.SynthesisCostType type,
            ResourceLocation id) {
        if (type == PlayerTalentState.SynthesisCostType.TALENT) {
            TalentDefinition definition = snapshot.talents().get(id);
            return definition == null ? plain("未知天赋") : styled(definition.name());
        }
        if (type == PlayerTalentState.SynthesisCostType.COUNTER) {
            CounterRuleDefinition definition = snapshot.counters().get(id);
            return definition == null ? plain("未知计数器") : styled(definition.name());
        }
        ConfiguredItemDefinition configured = snapshot.configuredItems().get(id);
        if (configured != null) return styled(configured.name());
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // A registry item gets an empty literal and the string from m_5524_ as its translation
        // key, with no colour or styling.
        return item == null ? plain("未知物品")
                : new PlayerTalentState.StyledTextView("", item.m_5524_(),
                        null, false, false);
    }

    /**
     * Both the literal and the translation are clipped, so one long field cannot exceed the text
     * cap.
     */
    private static PlayerTalentState.StyledTextView styled(LocalizedText text) {
        return new PlayerTalentState.StyledTextView(clipText(text.literal()),
                clipText(text.translation()), text.color(), text.bold(), text.italic());
    }

    /**
     * Placeholder text has no translation key, colour or styling.
     */
    private static PlayerTalentState.StyledTextView plain(String text) {
        return new PlayerTalentState.StyledTextView(clipText(text), "", null, false, false);
    }
}

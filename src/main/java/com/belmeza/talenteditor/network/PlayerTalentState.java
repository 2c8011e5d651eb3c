/*
 * Snapshot of one player's talent data for the client: definition revision, draw tokens, talents,
 * syntheses, counter progress, HUD resources and render settings, with three of the lists paired
 * with a truncated flag. The nested records normalise their inputs in compact constructors: lists
 * are copied, missing strings become empty and non-finite numbers get fallbacks. The shorter outer
 * constructors fill the later sections with empty lists, false flags and RenderView.DEFAULT.
 */
package com.belmeza.talenteditor.network;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public record PlayerTalentState(
        long definitionRevision,
        int drawTokens,
        boolean truncated,
        List<TalentView> talents,
        boolean synthesesTruncated,
        List<SynthesisView> syntheses,
        boolean countersTruncated,
        List<CounterProgressView> counters,
        List<HudResourceView> hudResources,
        RenderView render
) {

    public PlayerTalentState {
        // List.copyOf gives unmodifiable copies and throws on a null list or null entry, so
        // callers must pass empty lists rather than null.
        talents = List.copyOf(talents);
        syntheses = List.copyOf(syntheses);
        counters = List.copyOf(counters);
        hudResources = List.copyOf(hudResources);
        // Only render accepts null here, and it falls back to RenderView.DEFAULT.
        render = render == null ? RenderView.DEFAULT : render;
    }

    public PlayerTalentState(
            long definitionRevision,
            int drawTokens,
            boolean truncated,
            List<TalentView> talents
    ) {
        // Talents-only shape: syntheses, counters and HUD resources are empty, and their truncated
        // flags are false.
        this(definitionRevision, drawTokens, truncated, talents,
                false, List.of(), false, List.of(), List.of(), RenderView.DEFAULT);
    }

    public PlayerTalentState(
            long definitionRevision,
            int drawTokens,
            boolean truncated,
            List<TalentView> talents,
            boolean synthesesTruncated,
            List<SynthesisView> syntheses
    ) {
        this(definitionRevision, drawTokens, truncated, talents, synthesesTruncated, syntheses,
                false, List.of(), List.of(), RenderView.DEFAULT);
    }

    public PlayerTalentState(
            long definitionRevision,
            int drawTokens,
            boolean truncated,
            List<TalentView> talents,
            boolean synthesesTruncated,
            List<SynthesisView> syntheses,
            boolean countersTruncated,
            List<CounterProgressView> counters
    ) {
        this(definitionRevision, drawTokens, truncated, talents, synthesesTruncated, syntheses,
                countersTruncated, counters, List.of(), RenderView.DEFAULT);
    }

    public record TalentView(
            ResourceLocation id,
            StyledTextView name,
            ResourceLocation rarity,
            StyledTextView rarityName,
            int rarityColor,
            Optional<ResourceLocation> icon,
            boolean defined,
            boolean available,
            boolean showGeneratedEffects,
            List<StyledTextView> description,
            List<AttributeEffectView> attributeEffects
    ) {
        public TalentView {
            // A null icon becomes Optional.empty(), so readers never need a null check before
            // using the Optional.
            icon = icon == null ? Optional.empty() : icon;
            description = List.copyOf(description);
            attributeEffects = List.copyOf(attributeEffects);
        }
    }

    public record StyledTextView(
            String literal,
            String translation,
            Integer color,
            boolean bold,
            boolean italic
    ) {
        public StyledTextView {
            // Null strings become empty so that fallbackText and component can call isBlank
            // directly.
            literal = literal == null ? "" : literal;
            translation = translation == null ? "" : translation;
        }

        public String fallbackText() {
            // The literal wins when it has any non-whitespace text; otherwise the translation is
            // returned, which may itself be empty.
            return literal.isBlank() ? translation : literal;
        }

        public MutableComponent component(int fallbackColor) {
            // A blank literal switches to the translation-based component; otherwise the literal
            // text is used.
            MutableComponent value = literal.isBlank()
                    ? Component.m_237115_(translation)
                    : Component.m_237113_(literal);
            // A null color takes the caller's fallback, and the mask keeps only the low 24 bits,
            // so 0xFF112233 becomes 0x112233.
            int effectiveColor = color == null ? fallbackColor : color;
            return value.m_130938_(style -> style
                    .m_178520_(effectiveColor & 0x00ffffff)
                    .m_131136_(bold)
                    .m_131155_(italic));
        }
    }

    public record AttributeEffectView(
            ResourceLocation attribute,
            double amount,
            String operation,
            boolean showInDescription,
            String formula
    ) {
        public AttributeEffectView {
            // Only formula is defaulted here; a null operation stays null.
            formula = formula == null ? "" : formula;
        }
    }

    public record SynthesisView(
            TalentView target,
            boolean conditionMet,
            boolean ready,
            List<SynthesisCostView> costs
    ) {
        public SynthesisView {
            costs = List.copyOf(costs);
        }
    }

    public record SynthesisCostView(
            SynthesisCostType type,
            ResourceLocation id,
            StyledTextView name,
            long required,
            long current
    ) {
        public SynthesisCostView(
                SynthesisCostType type,
                ResourceLocation id,
                long required,
                long current
        ) {
            // Builds an unstyled name from the id through m_135815_, with no translation and no
            // color.
            this(type, id, new StyledTextView(id.m_135815_(), "", null, false, false), required, current);
        }

        public boolean satisfied() {
            // Equal amounts are enough: current 5 with required 5 is satisfied, while 4 with 5 is
            // not.
            return current >= required;
        }
    }

    public record CounterProgressView(
            ResourceLocation id,
            StyledTextView name,
            String event,
            long current,
            long maximum,
            boolean defined,
            boolean active
    ) {
    }

    public record HudResourceView(
            ResourceLocation state,
            StyledTextView name,
            double value,
            double maximum,
            int color,
            int order,
            boolean showWhenFull
    ) {
        public HudResourceView(
                ResourceLocation state,
                double value,
                double maximum,
                int color,
                int order,
                boolean showWhenFull) {
            this(state,
                    new StyledTextView(state.m_135815_(), "", null, false, false),
                    value,
                    maximum,
                    color,
                    order,
                    showWhenFull);
        }

        public HudResourceView {
            // A null name gets the same default that the six-argument constructor supplies.
            name = name == null ? new StyledTextView(state.m_135815_(), "", null, false, false) : name;
            if (!Double.isFinite(value)) {
                // A NaN or infinite value becomes 0.
                value = 0;
            }
            if (!Double.isFinite(maximum) || maximum <= 0) {
                // The maximum must be finite and positive, so 0, -3 or NaN all become 1.
                maximum = 1;
            }
            // Drops the top byte, so 0x80FF0000 becomes 0xFF0000.
            color &= 0x00ffffff;
        }
    }

    public record RenderView(double alpha, double scale, boolean hideNameplate) {
        public static final RenderView DEFAULT = new RenderView(1.0D, 1.0D, false);

        public RenderView {
            // NaN is replaced before clamping because Math.min and Math.max return NaN when given
            // NaN.
            if (!Double.isFinite(alpha)) {
                alpha = 1.0D;
            }
            if (!Double.isFinite(scale)) {
                scale = 1.0D;
            }
            // Alpha ends between 0 and 1 and scale between 0.1 and 4, so scale 10 becomes 4 and
            // alpha -0.5 becomes 0.
            alpha = Math.max(0.0D, Math.min(1.0D, alpha));
            scale = Math.max(0.1D, Math.min(4.0D, scale));
        }
    }

    public enum SynthesisCostType {
        TALENT,
        COUNTER,
        ITEM
    }
}

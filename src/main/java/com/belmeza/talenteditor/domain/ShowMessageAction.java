/*
 * Compiled message action with a display mode, text, optional subtitle, three fade and stay
 * timings in ticks and a starting tick.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record ShowMessageAction(
        MessageDisplay mode,
        LocalizedText text,
        Optional<LocalizedText> subtitle,
        int fadeInTicks,
        int stayTicks,
        int fadeOutTicks,
        int atTick) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "show_message");

    public ShowMessageAction {
        mode = Objects.requireNonNull(mode, "mode");
        text = Objects.requireNonNull(text, "text");
        // A null subtitle becomes empty, so readers can call Optional methods without a null
        // check; the tick values are not range-checked.
        subtitle = subtitle == null ? Optional.empty() : subtitle;
    }

    /**
     * Older six-timing form; atTick defaults to 0.
     */
    public ShowMessageAction(MessageDisplay mode, LocalizedText text, Optional<LocalizedText> subtitle,
            int fadeInTicks, int stayTicks, int fadeOutTicks) {
        this(mode, text, subtitle, fadeInTicks, stayTicks, fadeOutTicks, 0);
    }

    @Override public ResourceLocation type() { return TYPE; }
}

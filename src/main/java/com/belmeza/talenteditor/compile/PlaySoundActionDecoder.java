/*
 * Turns one action's JSON object into a PlaySoundAction. It can be placed at trigger, acquire,
 * synthesize or item use. It checks the sound id against the server registry and maps the source
 * text to a SoundSource. It reads volume and pitch within fixed ranges, and reads an optional tick
 * delay that only suits the acquisition and synthesis timelines. Problems are reported with
 * fallbacks, so the method always returns an action.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.PlaySoundAction;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

final class PlaySoundActionDecoder implements ActionDecoder {
    /**
     * Keys handed to JsonAccess.knownKeys as the ones accepted for this object.
     */
    private static final Set<String> FIELDS = Set.of(
            "type",
            "sound",
            "source",
            "volume",
            "pitch",
            "atTick");

    @Override
    public ResourceLocation id() {
        return PlaySoundAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(
                ActionPlacement.TRIGGER,
                ActionPlacement.ON_ACQUIRE,
                ActionPlacement.ON_SYNTHESIZE,
                ActionPlacement.ITEM_USE);
    }


    @Override
    public Optional<? extends CompiledAction> decode(
            final ActionDecodeContext context,
            final JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        // When the sound is absent, minecraft:entity.player.levelup is passed as the default.
        final ResourceLocation sound = JsonAccess.requiredId(
                json,
                "sound",
                "minecraft:entity.player.levelup",
                true,
                context.source(),
                context.path(),
                context.report());
        // An unregistered sound is only a warning, and the id is kept. The message says it will be
        // sent to clients as a direct resource id.
        if (!context.environment().hasSoundEvent(sound)) {
            context.report().warning(
                    "UNREGISTERED_SOUND_EVENT",
                    context.source(),
                    JsonAccess.child(context.path(), "sound"),
                    "Sound event is not registered on the server and will be sent as a direct client resource ID: " + sound);
        }
        final String rawSource = JsonAccess.string(
                json,
                "source",
                "players",
                false,
                context.source(),
                context.path(),
                context.report());
        SoundSource source;
        try {
            // The text is trimmed and upper-cased before the enum lookup, so " Hostile " matches
            // HOSTILE. A name with no match makes valueOf throw, and PLAYERS is used.
            source = SoundSource.valueOf(rawSource.strip().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException exception) {
            source = SoundSource.PLAYERS;
            context.report().error(
                    "INVALID_SOUND_SOURCE",
                    context.source(),
                    JsonAccess.child(context.path(), "source"),
                    "Expected master, music, records, weather, blocks, hostile, neutral, players, ambient, or voice");
        }
        // Volume may be 0..16, and pitch 0.01..4. Both default to 1.0.
        final double volume = JsonAccess.decimal(json, "volume", 1.0D, 0.0D, 16.0D, context.source(), context.path(), context.report());
        final double pitch = JsonAccess.decimal(json, "pitch", 1.0D, 0.01D, 4.0D, context.source(), context.path(), context.report());
        // atTick may be 0..2400 ticks, which is up to 2 minutes at 20 ticks per second.
        final int atTick = JsonAccess.integer(
                json,
                "atTick",
                0,
                0,
                2400,
                context.source(),
                context.path(),
                context.report());
        // Trigger and item-use placements are allowed for the action itself, but a non-zero atTick
        // there is reported. The value is still stored in the returned action.
        if (atTick > 0
                && context.placement() != ActionPlacement.ON_ACQUIRE
                && context.placement() != ActionPlacement.ON_SYNTHESIZE) {
            context.report().error(
                    "PRESENTATION_TIMELINE_PLACEMENT",
                    context.source(),
                    JsonAccess.child(context.path(), "atTick"),
                    "atTick is only supported for acquisition and synthesis actions");
        }
        // Volume and pitch are read as doubles and narrowed to float for the action.
        return Optional.of(new PlaySoundAction(
                sound,
                source,
                (float) volume,
                (float) pitch,
                atTick));
    }
}

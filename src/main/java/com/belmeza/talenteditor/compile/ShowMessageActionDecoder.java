/*
 * Decodes a message action into a ShowMessageAction for trigger, acquire, synthesize and item-use
 * placements. It reads the mode, falling back to CHAT, then the required text, an optional
 * subtitle that is valid only in title mode, and four tick values, and it lets atTick be nonzero
 * only in acquire and synthesize placements. Problems are sent to the context's report while
 * decoding goes on with fallback values, so decode returns a present Optional.
 */
package com.belmeza.talenteditor.compile;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.LocalizedText;
import com.belmeza.talenteditor.domain.MessageDisplay;
import com.belmeza.talenteditor.domain.ShowMessageAction;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class ShowMessageActionDecoder implements ActionDecoder {
    private static final Set<String> FIELDS = Set.of(
        "type", "mode", "text", "subtitle", "fadeInTicks", "stayTicks", "fadeOutTicks", "atTick");

    @Override
    public ResourceLocation id() {
        return ShowMessageAction.TYPE;
    }

    @Override
    public Set<ActionPlacement> supportedPlacements() {
        return Set.of(ActionPlacement.TRIGGER, ActionPlacement.ON_ACQUIRE,
            ActionPlacement.ON_SYNTHESIZE, ActionPlacement.ITEM_USE);
    }

    @Override
    public Optional<? extends CompiledAction> decode(ActionDecodeContext context, JsonObject json) {
        JsonAccess.knownKeys(json, FIELDS, context.source(), context.path(), context.report());
        final String rawMode = JsonAccess.string(json, "mode", "chat", false, context.source(),
            context.path(), context.report());
        // When MessageDisplay.parse returns empty, INVALID_MESSAGE_MODE is reported and CHAT is
        // used so the remaining fields are still checked.
        final MessageDisplay mode = MessageDisplay.parse(rawMode).orElseGet(() -> {
            context.report().error("INVALID_MESSAGE_MODE", context.source(),
                JsonAccess.child(context.path(), "mode"), "Expected chat, action_bar, or title");
            return MessageDisplay.CHAT;
        });
        // A missing text is reported but decoding continues; Gson's get then returns null, and
        // that null is what localizedText receives.
        if (!json.has("text")) {
            context.report().error("REQUIRED_FIELD", context.source(),
                JsonAccess.child(context.path(), "text"), "Message text is required");
        }
        final LocalizedText text = JsonAccess.localizedText(json.get("text"), context.source(),
            JsonAccess.child(context.path(), "text"), context.report());
        final Optional<LocalizedText> subtitle = json.has("subtitle")
            ? Optional.of(JsonAccess.localizedText(json.get("subtitle"), context.source(),
                JsonAccess.child(context.path(), "subtitle"), context.report()))
            : Optional.empty();
        // The check uses the mode after fallback. An unparseable mode combined with a subtitle
        // therefore yields two errors, because the mode has become CHAT.
        if (subtitle.isPresent() && mode != MessageDisplay.TITLE) {
            context.report().error("SUBTITLE_REQUIRES_TITLE", context.source(),
                JsonAccess.child(context.path(), "subtitle"), "subtitle is only available when mode is title");
        }
        // Defaults are 10, 70, 20 and 0 ticks, and the bounds passed are 0 to 1200 for both fades,
        // 0 to 12000 for stay and 0 to 2400 for atTick.
        final int fadeIn = JsonAccess.integer(json, "fadeInTicks", 10, 0, 1200, context.source(),
            context.path(), context.report());
        final int stay = JsonAccess.integer(json, "stayTicks", 70, 0, 12000, context.source(),
            context.path(), context.report());
        final int fadeOut = JsonAccess.integer(json, "fadeOutTicks", 20, 0, 1200, context.source(),
            context.path(), context.report());
        final int atTick = JsonAccess.integer(json, "atTick", 0, 0, 2400, context.source(),
            context.path(), context.report());
        // Zero is accepted in every placement. For example, atTick 40 under TRIGGER is reported,
        // but 40 is still stored in the returned action.
        if (atTick > 0 && context.placement() != ActionPlacement.ON_ACQUIRE
            && context.placement() != ActionPlacement.ON_SYNTHESIZE) {
            context.report().error("PRESENTATION_TIMELINE_PLACEMENT", context.source(),
                JsonAccess.child(context.path(), "atTick"),
                "atTick is only supported for acquisition and synthesis actions");
        }
        return Optional.of(new ShowMessageAction(mode, text, subtitle, fadeIn, stay, fadeOut, atTick));
    }
}

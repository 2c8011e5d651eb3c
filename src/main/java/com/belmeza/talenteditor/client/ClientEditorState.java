/*
 * Client-side static store for the editor and talent state received from the server. Setters are
 * package-private, so only this package replaces values, while getters are public. Most fields
 * start as null until their first packet arrives; the book layout and editor settings start with
 * defaults. Two one-shot requests, a pending talent-tree edit and a flag to open the talent tree
 * on the next bootstrap, are cleared when read. Counter and HUD packets do not replace the whole
 * player state; each rebuilds the state from the current one with only the affected parts changed.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.network.ClientResourceRequirementsPacket;
import com.belmeza.talenteditor.network.ClientResourceStatusPacket;
import com.belmeza.talenteditor.network.CounterProgressPacket;
import com.belmeza.talenteditor.network.DrawSessionView;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorSettingsPacket;
import com.belmeza.talenteditor.network.HudResourceStatePacket;
import com.belmeza.talenteditor.network.PlayerTalentState;
import com.belmeza.talenteditor.network.ValidationResultPacket;
import com.belmeza.talenteditor.settings.EditorRuntimeSettings;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ClientEditorState {
    private static EditorBootstrap bootstrap;
    private static ValidationResultPacket validation;
    private static PlayerTalentState playerTalentState;
    private static TalentBookLayoutDefinition bookLayout = TalentBookLayoutDefinition.DEFAULT;
    private static DrawSessionView drawSession;
    private static ClientResourceRequirementsPacket resourceRequirements;
    private static ClientResourceStatusPacket resourceStatus;
    /**
     * Holds at most one edit request; a new request overwrites an older unread one.
     */
    private static TalentTreeEditRequest talentTreeEditRequest;
    private static boolean openTalentTreeOnNextBootstrap;
    /**
     * Default used until the server sends settings: both audiences personal and the overlap policy
     * immediate.
     */
    private static EditorSettingsPacket editorSettings =
            new EditorSettingsPacket(true, EditorRuntimeSettings.SynthesisSoundAudience.PERSONAL,
                    EditorRuntimeSettings.SynthesisMessageAudience.PERSONAL,
                    EditorRuntimeSettings.SoundOverlapPolicy.IMMEDIATE, false);

    private ClientEditorState() {
    }

    public static EditorBootstrap bootstrap() {
        return bootstrap;
    }

    static void setBootstrap(EditorBootstrap value) {
        bootstrap = value;
    }

    static void requestTalentTreeEdit(TalentTreeEditRequest request) {
        talentTreeEditRequest = request;
    }

    /**
     * Only a matching id consumes the request. A lookup for another id returns null and leaves the
     * request stored for its own target.
     */
    static TalentTreeEditRequest consumeTalentTreeEdit(ResourceLocation id) {
        var request = talentTreeEditRequest;
        if (request != null && request.target().equals(id)) {
            talentTreeEditRequest = null;
            return request;
        }
        return null;
    }

    static void openTalentTreeOnNextBootstrap() {
        openTalentTreeOnNextBootstrap = true;
    }

    /**
     * Read-and-reset, so only the first caller after openTalentTreeOnNextBootstrap sees true.
     */
    static boolean consumeOpenTalentTreeOnNextBootstrap() {
        boolean value = openTalentTreeOnNextBootstrap;
        openTalentTreeOnNextBootstrap = false;
        return value;
    }

    public static ValidationResultPacket validation() {
        return validation;
    }

    public static void clearValidation() {
        validation = null;
    }

    static void setValidation(ValidationResultPacket value) {
        validation = value;
    }

    public static PlayerTalentState playerTalentState() {
        return playerTalentState;
    }

    static void setPlayerTalentState(PlayerTalentState value) {
        playerTalentState = value;
    }

    public static TalentBookLayoutDefinition bookLayout() {
        return bookLayout;
    }

    static void setBookLayout(TalentBookLayoutDefinition value) {
        bookLayout = value;
    }

    static PlayerTalentState applyCounterProgress(CounterProgressPacket packet) {
        // Progress that arrives before any player state is discarded, and null is returned.
        if (playerTalentState == null) return null;
        Map<ResourceLocation, Long> values = new HashMap<>();
        // If the packet repeats an id, the later entry's value wins.
        packet.entries().forEach(entry -> values.put(entry.id(), entry.value()));
        // Only counters named in the packet change. For example, a packet holding (a, 5) turns
        // counter a's value from 3 to 5 and leaves counter b untouched.
        var counters = playerTalentState.counters().stream()
                .map(counter -> values.containsKey(counter.id())
                        ? new PlayerTalentState.CounterProgressView(counter.id(), counter.name(), counter.event(),
                        values.get(counter.id()), counter.maximum(), counter.defined(), counter.active())
                        : counter)
                .toList();
        var syntheses = playerTalentState.syntheses().stream().map(synthesis -> {
            // Only COUNTER-type costs take the new value, so a cost with id a gets progress 5
            // while costs of other types keep their values.
            var costs = synthesis.costs().stream().map(cost -> cost.type()
                    == PlayerTalentState.SynthesisCostType.COUNTER && values.containsKey(cost.id())
                    ? new PlayerTalentState.SynthesisCostView(cost.type(), cost.id(), cost.name(), cost.required(),
                    values.get(cost.id())) : cost).toList();
            return new PlayerTalentState.SynthesisView(synthesis.target(), synthesis.conditionMet(),
                    synthesis.ready(), costs);
        }).toList();
        // Every field except syntheses and counters is copied from the previous state.
        playerTalentState = new PlayerTalentState(playerTalentState.definitionRevision(), playerTalentState.drawTokens(),
                playerTalentState.truncated(), playerTalentState.talents(), playerTalentState.synthesesTruncated(),
                syntheses, playerTalentState.countersTruncated(), counters, playerTalentState.hudResources(),
                playerTalentState.render());
        return playerTalentState;
    }

    static PlayerTalentState applyHudResources(HudResourceStatePacket packet) {
        if (playerTalentState == null) return null;
        // Only the HUD resource list is replaced; all other fields carry over.
        playerTalentState = new PlayerTalentState(playerTalentState.definitionRevision(),
                playerTalentState.drawTokens(), playerTalentState.truncated(), playerTalentState.talents(),
                playerTalentState.synthesesTruncated(), playerTalentState.syntheses(),
                playerTalentState.countersTruncated(), playerTalentState.counters(), packet.resources(),
                playerTalentState.render());
        return playerTalentState;
    }

    public static DrawSessionView drawSession() {
        return drawSession;
    }

    static void setDrawSession(DrawSessionView value) {
        drawSession = value;
    }

    public static ClientResourceRequirementsPacket resourceRequirements() {
        return resourceRequirements;
    }

    static void setResourceRequirements(ClientResourceRequirementsPacket value) {
        resourceRequirements = value;
    }

    public static ClientResourceStatusPacket resourceStatus() {
        return resourceStatus;
    }

    static void setResourceStatus(ClientResourceStatusPacket value) {
        resourceStatus = value;
    }

    public static EditorSettingsPacket editorSettings() {
        return editorSettings;
    }

    static void setEditorSettings(EditorSettingsPacket value) {
        editorSettings = value;
    }
}

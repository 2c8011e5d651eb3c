/*
 * Turns packets from the server into client state updates and screen changes. Some handlers first
 * store the packet data in ClientEditorState. Each then builds a new screen, passes the packet to
 * the screen already open, or sends a translated message through f_91074_.m_5661_ when that field
 * is non-null. The definition and history handlers, and deletion on success, compare the stored
 * bootstrap revision with the packet's revision; when they differ they call
 * EditorNetwork.requestOpen and build no screen. Resource requirement packets start a background
 * assessment, and its result is sent back only if it still matches the latest stored requirements.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.draw.DrawResult;
import com.belmeza.talenteditor.editor.DefinitionDeletionStatus;
import com.belmeza.talenteditor.editor.DefinitionUndoStatus;
import com.belmeza.talenteditor.network.BootstrapPacket;
import com.belmeza.talenteditor.network.ClientResourceRequirementsPacket;
import com.belmeza.talenteditor.network.ClientResourceStatusPacket;
import com.belmeza.talenteditor.network.ConfiguredItemDefinitionPacket;
import com.belmeza.talenteditor.network.CounterDefinitionPacket;
import com.belmeza.talenteditor.network.CounterProgressPacket;
import com.belmeza.talenteditor.network.DefinitionDeletionResultPacket;
import com.belmeza.talenteditor.network.DefinitionUndoResultPacket;
import com.belmeza.talenteditor.network.DrawResultPacket;
import com.belmeza.talenteditor.network.DrawSessionPacket;
import com.belmeza.talenteditor.network.DrawSessionView;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorManagementResultPacket;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.EditorSettingsPacket;
import com.belmeza.talenteditor.network.HudResourceStatePacket;
import com.belmeza.talenteditor.network.ItemSubmissionOpenPacket;
import com.belmeza.talenteditor.network.ItemSubmissionResultPacket;
import com.belmeza.talenteditor.network.LayoutDefinitionPacket;
import com.belmeza.talenteditor.network.PlayerTalentState;
import com.belmeza.talenteditor.network.PlayerTalentStatePacket;
import com.belmeza.talenteditor.network.PoolDefinitionPacket;
import com.belmeza.talenteditor.network.RarityDefinitionPacket;
import com.belmeza.talenteditor.network.SynthesisResultPacket;
import com.belmeza.talenteditor.network.TalentDefinitionPacket;
import com.belmeza.talenteditor.network.TransactionHistoryPacket;
import com.belmeza.talenteditor.network.ValidationResultPacket;
import com.belmeza.talenteditor.resource.ClientResourceRequirement;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ClientPacketHandlers {
    private ClientPacketHandlers() {
    }

    /**
     * The bootstrap is stored even when openScreen is false, so later revision checks compare
     * against it. consumeOpenTalentTreeOnNextBootstrap is only called when a screen is opened, so
     * its flag is left alone when no screen is opened.
     */
    public static void acceptBootstrap(BootstrapPacket packet) {
        ClientEditorState.setBootstrap(packet.bootstrap());
        if (packet.openScreen()) {
            ClientEditorState.clearValidation();
            Minecraft.m_91087_().m_91152_(ClientEditorState.consumeOpenTalentTreeOnNextBootstrap()
                    ? new TalentTreeScreen(packet.bootstrap())
                    : new EditorHomeScreen(packet.bootstrap()));
        }
    }

    /**
     * Settings are stored whether or not a screen is open. An open EditorSettingsScreen receives
     * the packet itself. An open TalentBookScreen gets refreshSettings, which takes no argument.
     */
    public static void acceptEditorSettings(EditorSettingsPacket packet) {
        ClientEditorState.setEditorSettings(packet);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof EditorSettingsScreen screen) {
            screen.acceptSettings(packet);
        }
        if (minecraft.f_91080_ instanceof TalentBookScreen screen) {
            screen.refreshSettings();
        }
    }

    /**
     * An open settings screen takes the result. Otherwise the success or failure key is shown with
     * the packet detail as its argument, and nothing is shown if f_91074_ is null.
     */
    public static void acceptManagementResult(EditorManagementResultPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof EditorSettingsScreen screen) {
            screen.acceptManagementResult(packet);
        } else if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237110_(
                    packet.successful()
                            ? "screen.talent_editor.settings.result.success"
                            : "screen.talent_editor.settings.result.failure",
                    packet.detail()), false);
        }
    }

    /**
     * Null is stored as the status before the new assessment starts, so a status from an earlier
     * requirements packet is not left in place while this one is checked.
     */
    public static void acceptResourceRequirements(ClientResourceRequirementsPacket packet) {
        ClientEditorState.setResourceRequirements(packet);
        ClientEditorState.setResourceStatus(null);
        assessAndReport(packet);
    }

    /**
     * Runs the assessment again on the stored requirements. Does nothing if no requirements packet
     * has arrived yet.
     */
    public static void recheckResourceRequirements() {
        ClientResourceRequirementsPacket packet = ClientEditorState.resourceRequirements();
        if (packet != null) {
            assessAndReport(packet);
        }
    }

    /**
     * Hashes the required resources on a background executor, then stores and sends the status on
     * the game thread. Results for requirements that have since been replaced are dropped.
     */
    private static void assessAndReport(ClientResourceRequirementsPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The set of available sound ids is built here on the calling thread, by looking up each
        // SOUND requirement through m_91106_().m_120384_. Only this set and the resource manager
        // are passed to the background task.
        var availableSounds = packet.requirements().stream()
                .filter(requirement -> requirement.kind() == ClientResourceRequirement.Kind.SOUND)
                .map(ClientResourceRequirement::id)
                .filter(id -> minecraft.m_91106_().m_120384_(id) != null)
                .collect(Collectors.toUnmodifiableSet());
        ResourceManager resources = minecraft.m_91098_();
        // The work runs on the executor returned by Util.m_183991_. The completion is posted back
        // through minecraft.execute, so the state updates and the network send below do not run on
        // the background thread.
        CompletableFuture
                .supplyAsync(() -> ClientResourceAssessment.capture(
                        resources,
                        availableSounds,
                        packet), Util.m_183991_())
                .whenComplete((status, error) -> minecraft.execute(() -> {
                    // Staleness check: if revision 3 is being assessed and a revision 4 packet is
                    // stored meanwhile, the revision 3 result is discarded unsent. A matching
                    // revision with a different contentHash is also discarded.
                    var current = ClientEditorState.resourceRequirements();
                    if (current == null || current.revision() != packet.revision()
                            || !current.contentHash().equals(packet.contentHash())) {
                        return;
                    }
                    // If capture threw, every requirement is reported as unavailable with an empty
                    // hash, so the server still gets one entry per requirement.
                    ClientResourceStatusPacket completed = error == null
                            ? status
                            : ClientResourceAssessment.assess(packet, requirement ->
                            new ClientResourceAssessment.Observation(false, ""));
                    ClientEditorState.setResourceStatus(completed);
                    EditorNetwork.sendClientResourceStatus(completed);
                }));
    }

    public static void acceptValidation(ValidationResultPacket packet) {
        EditorDefinitionScreen.receive(packet);
    }

    /**
     * Only a successful deletion checks the revision. If the stored bootstrap is missing or has a
     * different activeRevision, a full reopen is requested instead of showing a list that may be
     * stale.
     */
    public static void acceptDeletionResult(DefinitionDeletionResultPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (packet.status() == DefinitionDeletionStatus.DELETED) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        "message.talent_editor.delete.success", packet.id().toString()), false);
            }
            EditorBootstrap bootstrap = ClientEditorState.bootstrap();
            if (bootstrap == null || bootstrap.revision() != packet.activeRevision()) {
                EditorNetwork.requestOpen();
                return;
            }
            // The switch expression has no default, so a new kind constant makes it fail to
            // compile until it is mapped to a screen here. Talents and both category kinds return
            // to the home screen.
            EditorScreen screen = switch (packet.kind()) {
                case TALENT, TALENT_CATEGORY, COUNTER_CATEGORY -> new EditorHomeScreen(bootstrap);
                case COUNTER -> new CounterListScreen(bootstrap);
                case POOL -> new PoolListScreen(bootstrap);
                case RARITY -> new RarityListScreen(bootstrap);
                case LAYOUT -> new LayoutListScreen(bootstrap);
                case ITEM -> new ConfiguredItemListScreen(bootstrap);
            };
            minecraft.m_91152_(screen);
        } else if (packet.status() == DefinitionDeletionStatus.REVISION_CONFLICT) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237115_("screen.talent_editor.delete.result.revision_conflict"), false);
            }
            EditorNetwork.requestOpen();
        } else if (minecraft.f_91080_ instanceof DeleteDefinitionScreen screen) {
            screen.acceptResult(packet);
        } else if (minecraft.f_91074_ != null) {
            // The key is built from the enum name lowercased with Locale.ROOT, so
            // REVISION_CONFLICT would become revision_conflict whatever the user's locale.
            minecraft.f_91074_.m_5661_(Component.m_237115_(
                    "screen.talent_editor.delete.result."
                            + packet.status().name().toLowerCase(Locale.ROOT)), false);
        }
    }

    /**
     * History is shown only against a bootstrap of the same revision. For example, with bootstrap
     * revision 7 and packet revision 8, a reopen is requested instead.
     */
    public static void acceptTransactionHistory(TransactionHistoryPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        EditorBootstrap bootstrap = ClientEditorState.bootstrap();
        if (bootstrap == null || bootstrap.revision() != packet.revision()) {
            EditorNetwork.requestOpen();
            return;
        }
        minecraft.m_91152_(new TransactionHistoryScreen(bootstrap, packet.transactions()));
    }

    /**
     * A successful undo does not open a screen directly. It requests fresh transaction history,
     * and acceptTransactionHistory then shows it once the reply arrives.
     */
    public static void acceptUndoResult(DefinitionUndoResultPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (packet.status() == DefinitionUndoStatus.UNDONE) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237115_("message.talent_editor.undo.success"), false);
            }
            EditorNetwork.requestTransactionHistory();
        } else if (packet.status() == DefinitionUndoStatus.REVISION_CONFLICT) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237115_("screen.talent_editor.undo.result.revision_conflict"), false);
            }
            EditorNetwork.requestOpen();
        } else if (minecraft.f_91080_ instanceof UndoTransactionScreen screen) {
            screen.acceptResult(packet);
        } else if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237115_(
                    "screen.talent_editor.undo.result."
                            + packet.status().name().toLowerCase(Locale.ROOT)), false);
        }
    }

    /**
     * Same revision guard as the other definition handlers. The edit screen is then chosen by
     * whether a tree edit was recorded for this id.
     */
    public static void acceptTalentDefinition(TalentDefinitionPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        EditorBootstrap bootstrap = ClientEditorState.bootstrap();
        if (bootstrap == null || bootstrap.revision() != packet.revision()) {
            EditorNetwork.requestOpen();
            return;
        }
        ClientEditorState.clearValidation();
        // The tree request is taken from state before the try block, so it is used up whether or
        // not decoding succeeds.
        TalentTreeEditRequest treeRequest = ClientEditorState.consumeTalentTreeEdit(packet.id());
        // Building the edit screen may throw a RuntimeException on bad JSON. The catch below
        // reports the id and returns to the screen the edit came from.
        try {
            minecraft.m_91152_(treeRequest == null
                    ? TalentEditScreen.editExisting(bootstrap, packet.id(), packet.json())
                    : TalentEditScreen.editExistingFromTree(
                            bootstrap, packet.id(), packet.json(), treeRequest));
        } catch (RuntimeException exception) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        "message.talent_editor.definition_decode_failed", packet.id().toString()), false);
            }
            // Falls back to the tree screen if the edit started from the tree, and to the home
            // screen otherwise.
            minecraft.m_91152_(treeRequest == null ? new EditorHomeScreen(bootstrap)
                    : new TalentTreeScreen(bootstrap));
        }
    }

    /**
     * Like acceptTalentDefinition but with no tree request. A decode failure returns to the pool
     * list.
     */
    public static void acceptPoolDefinition(PoolDefinitionPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        EditorBootstrap bootstrap = ClientEditorState.bootstrap();
        if (bootstrap == null || bootstrap.revision() != packet.revision()) {
            EditorNetwork.requestOpen();
            return;
        }
        ClientEditorState.clearValidation();
        try {
            minecraft.m_91152_(PoolEditScreen.editExisting(bootstrap, packet.id(), packet.json()));
        } catch (RuntimeException exception) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        "message.talent_editor.pool_definition_decode_failed",
                        packet.id().toString()), false);
            }
            minecraft.m_91152_(new PoolListScreen(bootstrap));
        }
    }

    /**
     * Same revision guard and decode fallback as acceptPoolDefinition, returning to the rarity
     * list.
     */
    public static void acceptRarityDefinition(RarityDefinitionPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        EditorBootstrap bootstrap = ClientEditorState.bootstrap();
        if (bootstrap == null || bootstrap.revision() != packet.revision()) {
            EditorNetwork.requestOpen();
            return;
        }
        ClientEditorState.clearValidation();
        try {
            minecraft.m_91152_(RarityEditScreen.editExisting(bootstrap, packet.id(), packet.json()));
        } catch (RuntimeException exception) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        "message.talent_editor.rarity_definition_decode_failed",
                        packet.id().toString()), false);
            }
            minecraft.m_91152_(new RarityListScreen(bootstrap));
        }
    }

    /**
     * Same revision guard and decode fallback as acceptPoolDefinition, returning to the counter
     * list.
     */
    public static void acceptCounterDefinition(CounterDefinitionPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        EditorBootstrap bootstrap = ClientEditorState.bootstrap();
        if (bootstrap == null || bootstrap.revision() != packet.revision()) {
            EditorNetwork.requestOpen();
            return;
        }
        ClientEditorState.clearValidation();
        try {
            minecraft.m_91152_(CounterEditScreen.editExisting(bootstrap, packet.id(), packet.json()));
        } catch (RuntimeException exception) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        "message.talent_editor.counter_definition_decode_failed",
                        packet.id().toString()), false);
            }
            minecraft.m_91152_(new CounterListScreen(bootstrap));
        }
    }

    /**
     * Same revision guard and decode fallback as acceptPoolDefinition, returning to the layout
     * list.
     */
    public static void acceptLayoutDefinition(LayoutDefinitionPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        EditorBootstrap bootstrap = ClientEditorState.bootstrap();
        if (bootstrap == null || bootstrap.revision() != packet.revision()) {
            EditorNetwork.requestOpen();
            return;
        }
        ClientEditorState.clearValidation();
        try {
            minecraft.m_91152_(LayoutEditScreen.editExisting(bootstrap, packet.id(), packet.json()));
        } catch (RuntimeException exception) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        "message.talent_editor.layout_definition_decode_failed",
                        packet.id().toString()), false);
            }
            minecraft.m_91152_(new LayoutListScreen(bootstrap));
        }
    }

    /**
     * Same revision guard and decode fallback as acceptPoolDefinition, returning to the configured
     * item list.
     */
    public static void acceptConfiguredItemDefinition(ConfiguredItemDefinitionPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        EditorBootstrap bootstrap = ClientEditorState.bootstrap();
        if (bootstrap == null || bootstrap.revision() != packet.revision()) {
            EditorNetwork.requestOpen();
            return;
        }
        ClientEditorState.clearValidation();
        try {
            minecraft.m_91152_(ConfiguredItemEditScreen.editExisting(
                    bootstrap, packet.id(), packet.json()));
        } catch (RuntimeException exception) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        "message.talent_editor.configured_item_definition_decode_failed",
                        packet.id().toString()), false);
            }
            minecraft.m_91152_(new ConfiguredItemListScreen(bootstrap));
        }
    }

    /**
     * State and layout are stored before any screen work, so talentName and acceptDrawResult see
     * them later. Without openScreen, only an already open book screen is updated.
     */
    public static void acceptPlayerTalentState(PlayerTalentStatePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientEditorState.setPlayerTalentState(packet.state());
        ClientEditorState.setBookLayout(packet.layout());
        if (packet.openScreen()) {
            minecraft.m_91152_(new TalentBookScreen(packet.state(), packet.layout()));
        } else if (minecraft.f_91080_ instanceof TalentBookScreen screen) {
            screen.updateState(packet.state(), packet.layout());
        }
    }

    /**
     * applyCounterProgress returns the merged state, or null, in which case nothing is pushed to
     * the screen.
     */
    public static void acceptCounterProgress(CounterProgressPacket packet) {
        var state = ClientEditorState.applyCounterProgress(packet);
        Minecraft minecraft = Minecraft.m_91087_();
        if (state != null && minecraft.f_91080_ instanceof TalentBookScreen screen) {
            screen.updateState(state);
        }
    }

    /**
     * Same pattern as acceptCounterProgress, using applyHudResources.
     */
    public static void acceptHudResourceState(HudResourceStatePacket packet) {
        var state = ClientEditorState.applyHudResources(packet);
        Minecraft minecraft = Minecraft.m_91087_();
        if (state != null && minecraft.f_91080_ instanceof TalentBookScreen screen) {
            screen.updateState(state);
        }
    }

    /**
     * Stores the draw session so talentName can resolve names from its offers, then opens the draw
     * screen.
     */
    public static void acceptDrawSession(DrawSessionPacket packet) {
        ClientEditorState.setDrawSession(packet.view());
        ClientEditorState.setBookLayout(packet.layout());
        Minecraft.m_91087_().m_91152_(new TalentDrawScreen(packet.view(), packet.layout()));
    }

    /**
     * The three success statuses end the draw and reopen the talent book from stored state, if any
     * is stored. All other statuses stay on the draw screen or become a message.
     */
    public static void acceptDrawResult(DrawResultPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (packet.status() == DrawResult.Status.ACQUIRED
                || packet.status() == DrawResult.Status.DUPLICATE_REFUNDED
                || packet.status() == DrawResult.Status.DUPLICATE_COUNTER_GRANTED) {
            // A message is shown only for the two duplicate statuses, and only when an acquired id
            // is present. A plain ACQUIRED result shows no message here.
            if (minecraft.f_91074_ != null && packet.acquired().isPresent() && packet.status()
                    != DrawResult.Status.ACQUIRED) {
                minecraft.f_91074_.m_5661_(Component.m_237110_(
                        packet.status() == DrawResult.Status.ACQUIRED
                                ? "screen.talent_editor.draw.acquired"
                                : "screen.talent_editor.draw.result."
                                        + packet.status().name().toLowerCase(Locale.ROOT),
                        talentName(packet.acquired().orElseThrow())), false);
            }
            if (ClientEditorState.playerTalentState() != null) {
                minecraft.m_91152_(new TalentBookScreen(
                        ClientEditorState.playerTalentState(), ClientEditorState.bookLayout()));
            }
            return;
        }
        // Failure statuses go to an open draw screen. If none is open, they become a message whose
        // key is built from the status name.
        if (minecraft.f_91080_ instanceof TalentDrawScreen screen) {
            screen.setResult(packet.status());
        } else if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237115_(
                    "screen.talent_editor.draw.result."
                            + packet.status().name().toLowerCase(Locale.ROOT)), false);
        }
    }

    /**
     * The detail id, when present, is the second argument of the message. Otherwise the key gets
     * only the target name.
     */
    public static void acceptSynthesisResult(SynthesisResultPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        String key = "screen.talent_editor.synthesis.result."
                + packet.status().name().toLowerCase(Locale.ROOT);
        Component message = packet.detail().isPresent()
                ? Component.m_237110_(key, talentName(packet.target()), talentName(packet.detail().orElseThrow()))
                : Component.m_237110_(key, talentName(packet.target()));
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(message, false);
        }
    }

    /**
     * Resolves a display name by searching stored state in a fixed order: owned talents, each
     * synthesis target followed by its costs, counters, and finally the draw session offers. The
     * first id match wins.
     */
    private static Component talentName(ResourceLocation id) {
        PlayerTalentState state = ClientEditorState.playerTalentState();
        if (state != null) {
            for (PlayerTalentState.TalentView talent : state.talents()) {
                if (talent.id().equals(id)) {
                    return talent.name().component(0xFFFFFF);
                }
            }
            for (PlayerTalentState.SynthesisView synthesis : state.syntheses()) {
                if (synthesis.target().id().equals(id)) {
                    return synthesis.target().name().component(0xFFFFFF);
                }
                for (PlayerTalentState.SynthesisCostView cost : synthesis.costs()) {
                    if (cost.id().equals(id)) {
                        return cost.name().component(0xFFFFFF);
                    }
                }
            }
            for (PlayerTalentState.CounterProgressView counter : state.counters()) {
                if (counter.id().equals(id)) {
                    return counter.name().component(0xFFFFFF);
                }
            }
        }
        DrawSessionView draw = ClientEditorState.drawSession();
        if (draw != null) {
            for (PlayerTalentState.TalentView talent : draw.offers()) {
                if (talent.id().equals(id)) {
                    return talent.name().component(0xFFFFFF);
                }
            }
        }
        // Ids absent from both the player state and the draw session get a generic unknown-talent
        // text rather than a raw id.
        return Component.m_237115_("message.talent_editor.unknown_talent");
    }

    public static void acceptItemSubmissionOpen(ItemSubmissionOpenPacket packet) {
        Minecraft.m_91087_().m_91152_(new ItemSubmissionScreen(packet));
    }

    /**
     * A result that arrives while no submission screen is open is dropped silently.
     */
    public static void acceptItemSubmissionResult(ItemSubmissionResultPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof ItemSubmissionScreen screen) {
            screen.accept(packet);
        }
    }
}

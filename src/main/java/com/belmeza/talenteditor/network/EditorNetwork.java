/*
 * Defines the mod's single Forge SimpleChannel and the traffic over it. register() binds each
 * packet class to an id and a direction. The client-side helpers wrap editor, draw, synthesis and
 * settings requests in server-bound packets. The server-side helpers build replies from the active
 * RuntimeSnapshot, and for the bootstrap also from the raw definition set, then send them to one
 * player, to a player plus everyone tracking them, or to every ServerPlayer on the server.
 * register() must run before any send, and bootstrap and catalog lists are sorted before being
 * capped by the MAX_* limits, so truncation always drops the same tail.
 */
package com.belmeza.talenteditor.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.catalog.AttributeCatalog;
import com.belmeza.talenteditor.compile.RawDefinitionSet;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.CounterRuleDefinition;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.DefinitionReference;
import com.belmeza.talenteditor.domain.HudResourceAction;
import com.belmeza.talenteditor.domain.ModifyNumericStateAction;
import com.belmeza.talenteditor.domain.PlaySoundAction;
import com.belmeza.talenteditor.domain.RarityDefinition;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.domain.TalentPoolDefinition;
import com.belmeza.talenteditor.draw.DrawResult;
import com.belmeza.talenteditor.draw.DrawSession;
import com.belmeza.talenteditor.draw.TalentDrawService;
import com.belmeza.talenteditor.editor.EditorSubmissionResult;
import com.belmeza.talenteditor.editor.EditorTransactionSummary;
import com.belmeza.talenteditor.player.PlayerTalents;
import com.belmeza.talenteditor.resource.ClientResourceRequirementCatalog;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import com.belmeza.talenteditor.settings.EditorRuntimeSettings;
import com.belmeza.talenteditor.settings.EditorSettingsService;
import com.belmeza.talenteditor.synthesis.SynthesisResult;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class EditorNetwork {
    /**
     * Both sides accept only this exact string as the channel version, so a client and server
     * whose strings differ will not accept each other's version for this channel. Change it
     * whenever packet layouts or the registration order below change.
     */
    private static final String PROTOCOL = "46";
    /**
     * Pretty printing makes the definition JSON sent to the editor readable, but it also adds
     * whitespace that counts against the 131_072-character limit checked in the send*Definition
     * methods.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Caps the talent summaries, the attribute catalog and the numeric state list in the
     * bootstrap; each list is sorted first, so the kept entries are the first ones by sort order.
     */
    private static final int MAX_CATALOG_ENTRIES = 10_000;
    private static final int MAX_POOL_ENTRIES = 2_048;
    private static final int MAX_RARITY_ENTRIES = 2_048;
    private static final int MAX_COUNTER_ENTRIES = 4_096;
    private static final int MAX_LAYOUT_ENTRIES = 512;
    private static final int MAX_CONFIGURED_ITEM_ENTRIES = 10_000;
    /**
     * Per-pool cap on rarity weight entries copied into a PoolSummary, applied after sorting the
     * entries by rarity id string.
     */
    private static final int MAX_POOL_RARITY_WEIGHTS = 256;
    /**
     * Longest catalog string sent; clipCatalogText keeps MAX_CATALOG_TEXT - 1 characters plus one
     * ellipsis so a clipped result is exactly this long.
     */
    private static final int MAX_CATALOG_TEXT = 512;
    /**
     * Per-registry cap on the tag ids returned by tagIds.
     */
    private static final int MAX_TAG_ENTRIES = 20_000;
    /**
     * One channel carries every packet in both directions; the lambdas compare against PROTOCOL so
     * a mismatched peer's version is refused for this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
        .named(new ResourceLocation("talent_editor", "main"))
        .networkProtocolVersion(() -> PROTOCOL)
        .clientAcceptedVersions(version -> PROTOCOL.equals(version))
        .serverAcceptedVersions(version -> PROTOCOL.equals(version))
        .simpleChannel();
    /**
     * Discriminator handed to the next registered message; it only increases, so the id of each
     * packet depends on its position in register().
     */
    private static int nextMessageId;
    /**
     * Guards register() so a second call cannot register the same classes again under new ids.
     */
    private static boolean registered;

    /**
     * Sends chat text that the client shows for visibleTicks; only the given player receives it.
     */
    public static void sendPresentationChat(ServerPlayer player, Component text, int visibleTicks) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PresentationChatPacket(text, visibleTicks));
    }

    /**
     * Holds only static state and helpers, so no instances are made.
     */
    private EditorNetwork() {
    }

    /**
     * Synchronized together with the registered flag so concurrent callers still register once.
     * Each messageBuilder call takes the current nextMessageId, so ids follow the order of the
     * calls below; client and server must run this same sequence or packets decode as the wrong
     * class. Append new packets at the end and bump PROTOCOL rather than inserting in the middle.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Server-bound packets come first; their handlers run through consumerMainThread, so they
        // execute on the main thread rather than the network thread.
        CHANNEL.messageBuilder(OpenEditorPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(OpenEditorPacket::encode)
            .decoder(OpenEditorPacket::decode)
            .consumerMainThread(OpenEditorPacket::handle)
            .add();
        CHANNEL.messageBuilder(SubmitTalentPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SubmitTalentPacket::encode)
            .decoder(SubmitTalentPacket::decode)
            .consumerMainThread(SubmitTalentPacket::handle)
            .add();
        CHANNEL.messageBuilder(SubmitPoolPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SubmitPoolPacket::encode)
            .decoder(SubmitPoolPacket::decode)
            .consumerMainThread(SubmitPoolPacket::handle)
            .add();
        CHANNEL.messageBuilder(SubmitRarityPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SubmitRarityPacket::encode)
            .decoder(SubmitRarityPacket::decode)
            .consumerMainThread(SubmitRarityPacket::handle)
            .add();
        CHANNEL.messageBuilder(RequestTalentPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(RequestTalentPacket::encode)
            .decoder(RequestTalentPacket::decode)
            .consumerMainThread(RequestTalentPacket::handle)
            .add();
        CHANNEL.messageBuilder(RequestPoolPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(RequestPoolPacket::encode)
            .decoder(RequestPoolPacket::decode)
            .consumerMainThread(RequestPoolPacket::handle)
            .add();
        CHANNEL.messageBuilder(RequestRarityPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(RequestRarityPacket::encode)
            .decoder(RequestRarityPacket::decode)
            .consumerMainThread(RequestRarityPacket::handle)
            .add();
        CHANNEL.messageBuilder(SubmitCounterPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SubmitCounterPacket::encode)
            .decoder(SubmitCounterPacket::decode)
            .consumerMainThread(SubmitCounterPacket::handle)
            .add();
        CHANNEL.messageBuilder(RequestCounterPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(RequestCounterPacket::encode)
            .decoder(RequestCounterPacket::decode)
            .consumerMainThread(RequestCounterPacket::handle)
            .add();
        CHANNEL.messageBuilder(SubmitLayoutPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SubmitLayoutPacket::encode)
            .decoder(SubmitLayoutPacket::decode)
            .consumerMainThread(SubmitLayoutPacket::handle)
            .add();
        CHANNEL.messageBuilder(RequestLayoutPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(RequestLayoutPacket::encode)
            .decoder(RequestLayoutPacket::decode)
            .consumerMainThread(RequestLayoutPacket::handle)
            .add();
        CHANNEL.messageBuilder(SubmitConfiguredItemPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SubmitConfiguredItemPacket::encode)
            .decoder(SubmitConfiguredItemPacket::decode)
            .consumerMainThread(SubmitConfiguredItemPacket::handle)
            .add();
        CHANNEL.messageBuilder(RequestConfiguredItemPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(RequestConfiguredItemPacket::encode)
            .decoder(RequestConfiguredItemPacket::decode)
            .consumerMainThread(RequestConfiguredItemPacket::handle)
            .add();
        CHANNEL.messageBuilder(DeleteDefinitionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(DeleteDefinitionPacket::encode)
            .decoder(DeleteDefinitionPacket::decode)
            .consumerMainThread(DeleteDefinitionPacket::handle)
            .add();
        CHANNEL.messageBuilder(RequestTransactionHistoryPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(RequestTransactionHistoryPacket::encode)
            .decoder(RequestTransactionHistoryPacket::decode)
            .consumerMainThread(RequestTransactionHistoryPacket::handle)
            .add();
        CHANNEL.messageBuilder(UndoDefinitionTransactionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(UndoDefinitionTransactionPacket::encode)
            .decoder(UndoDefinitionTransactionPacket::decode)
            .consumerMainThread(UndoDefinitionTransactionPacket::handle)
            .add();
        CHANNEL.messageBuilder(OpenTalentBookPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(OpenTalentBookPacket::encode)
            .decoder(OpenTalentBookPacket::decode)
            .consumerMainThread(OpenTalentBookPacket::handle)
            .add();
        CHANNEL.messageBuilder(OpenDrawPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(OpenDrawPacket::encode)
            .decoder(OpenDrawPacket::decode)
            .consumerMainThread(OpenDrawPacket::handle)
            .add();
        CHANNEL.messageBuilder(DrawActionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(DrawActionPacket::encode)
            .decoder(DrawActionPacket::decode)
            .consumerMainThread(DrawActionPacket::handle)
            .add();
        CHANNEL.messageBuilder(SynthesizeTalentPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SynthesizeTalentPacket::encode)
            .decoder(SynthesizeTalentPacket::decode)
            .consumerMainThread(SynthesizeTalentPacket::handle)
            .add();
        CHANNEL.messageBuilder(ClientResourceStatusPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(ClientResourceStatusPacket::encode)
            .decoder(ClientResourceStatusPacket::decode)
            .consumerMainThread(ClientResourceStatusPacket::handle)
            .add();
        CHANNEL.messageBuilder(UpdateEditorSettingsPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(UpdateEditorSettingsPacket::encode)
            .decoder(UpdateEditorSettingsPacket::decode)
            .consumerMainThread(UpdateEditorSettingsPacket::handle)
            .add();
        CHANNEL.messageBuilder(EditorManagementActionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(EditorManagementActionPacket::encode)
            .decoder(EditorManagementActionPacket::decode)
            .consumerMainThread(EditorManagementActionPacket::handle)
            .add();
        CHANNEL.messageBuilder(SubmitItemSubmissionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SubmitItemSubmissionPacket::encode)
            .decoder(SubmitItemSubmissionPacket::decode)
            .consumerMainThread(SubmitItemSubmissionPacket::handle)
            .add();
        // Client-bound packets follow; they also use consumerMainThread, so their handlers run on
        // the main thread.
        CHANNEL.messageBuilder(BootstrapPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(BootstrapPacket::encode)
            .decoder(BootstrapPacket::decode)
            .consumerMainThread(BootstrapPacket::handle)
            .add();
        CHANNEL.messageBuilder(ConfiguredItemCatalogPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ConfiguredItemCatalogPacket::encode)
            .decoder(ConfiguredItemCatalogPacket::decode)
            .consumerMainThread(ConfiguredItemCatalogPacket::handle)
            .add();
        CHANNEL.messageBuilder(ValidationResultPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ValidationResultPacket::encode)
            .decoder(ValidationResultPacket::decode)
            .consumerMainThread(ValidationResultPacket::handle)
            .add();
        CHANNEL.messageBuilder(DefinitionDeletionResultPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(DefinitionDeletionResultPacket::encode)
            .decoder(DefinitionDeletionResultPacket::decode)
            .consumerMainThread(DefinitionDeletionResultPacket::handle)
            .add();
        CHANNEL.messageBuilder(TransactionHistoryPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(TransactionHistoryPacket::encode)
            .decoder(TransactionHistoryPacket::decode)
            .consumerMainThread(TransactionHistoryPacket::handle)
            .add();
        CHANNEL.messageBuilder(DefinitionUndoResultPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(DefinitionUndoResultPacket::encode)
            .decoder(DefinitionUndoResultPacket::decode)
            .consumerMainThread(DefinitionUndoResultPacket::handle)
            .add();
        CHANNEL.messageBuilder(TalentDefinitionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(TalentDefinitionPacket::encode)
            .decoder(TalentDefinitionPacket::decode)
            .consumerMainThread(TalentDefinitionPacket::handle)
            .add();
        CHANNEL.messageBuilder(PoolDefinitionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(PoolDefinitionPacket::encode)
            .decoder(PoolDefinitionPacket::decode)
            .consumerMainThread(PoolDefinitionPacket::handle)
            .add();
        CHANNEL.messageBuilder(RarityDefinitionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(RarityDefinitionPacket::encode)
            .decoder(RarityDefinitionPacket::decode)
            .consumerMainThread(RarityDefinitionPacket::handle)
            .add();
        CHANNEL.messageBuilder(CounterDefinitionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(CounterDefinitionPacket::encode)
            .decoder(CounterDefinitionPacket::decode)
            .consumerMainThread(CounterDefinitionPacket::handle)
            .add();
        CHANNEL.messageBuilder(LayoutDefinitionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(LayoutDefinitionPacket::encode)
            .decoder(LayoutDefinitionPacket::decode)
            .consumerMainThread(LayoutDefinitionPacket::handle)
            .add();
        CHANNEL.messageBuilder(ConfiguredItemDefinitionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ConfiguredItemDefinitionPacket::encode)
            .decoder(ConfiguredItemDefinitionPacket::decode)
            .consumerMainThread(ConfiguredItemDefinitionPacket::handle)
            .add();
        CHANNEL.messageBuilder(PlayerTalentStatePacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(PlayerTalentStatePacket::encode)
            .decoder(PlayerTalentStatePacket::decode)
            .consumerMainThread(PlayerTalentStatePacket::handle)
            .add();
        CHANNEL.messageBuilder(CounterProgressPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(CounterProgressPacket::encode)
            .decoder(CounterProgressPacket::decode)
            .consumerMainThread(CounterProgressPacket::handle)
            .add();
        CHANNEL.messageBuilder(DrawSessionPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(DrawSessionPacket::encode)
            .decoder(DrawSessionPacket::decode)
            .consumerMainThread(DrawSessionPacket::handle)
            .add();
        CHANNEL.messageBuilder(DrawResultPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(DrawResultPacket::encode)
            .decoder(DrawResultPacket::decode)
            .consumerMainThread(DrawResultPacket::handle)
            .add();
        CHANNEL.messageBuilder(SynthesisResultPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(SynthesisResultPacket::encode)
            .decoder(SynthesisResultPacket::decode)
            .consumerMainThread(SynthesisResultPacket::handle)
            .add();
        CHANNEL.messageBuilder(ClientResourceRequirementsPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ClientResourceRequirementsPacket::encode)
            .decoder(ClientResourceRequirementsPacket::decode)
            .consumerMainThread(ClientResourceRequirementsPacket::handle)
            .add();
        CHANNEL.messageBuilder(EditorSettingsPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(EditorSettingsPacket::encode)
            .decoder(EditorSettingsPacket::decode)
            .consumerMainThread(EditorSettingsPacket::handle)
            .add();
        CHANNEL.messageBuilder(EditorManagementResultPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(EditorManagementResultPacket::encode)
            .decoder(EditorManagementResultPacket::decode)
            .consumerMainThread(EditorManagementResultPacket::handle)
            .add();
        CHANNEL.messageBuilder(SynthesisSoundPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(SynthesisSoundPacket::encode)
            .decoder(SynthesisSoundPacket::decode)
            .consumerMainThread(SynthesisSoundPacket::handle)
            .add();
        CHANNEL.messageBuilder(ParticleWavePacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ParticleWavePacket::encode)
            .decoder(ParticleWavePacket::decode)
            .consumerMainThread(ParticleWavePacket::handle)
            .add();
        CHANNEL.messageBuilder(PresentationTransformPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(PresentationTransformPacket::encode)
            .decoder(PresentationTransformPacket::decode)
            .consumerMainThread(PresentationTransformPacket::handle)
            .add();
        CHANNEL.messageBuilder(ItemSubmissionOpenPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ItemSubmissionOpenPacket::encode)
            .decoder(ItemSubmissionOpenPacket::decode)
            .consumerMainThread(ItemSubmissionOpenPacket::handle)
            .add();
        CHANNEL.messageBuilder(ItemSubmissionResultPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ItemSubmissionResultPacket::encode)
            .decoder(ItemSubmissionResultPacket::decode)
            .consumerMainThread(ItemSubmissionResultPacket::handle)
            .add();
        CHANNEL.messageBuilder(PlayerVisualStatePacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(PlayerVisualStatePacket::encode)
            .decoder(PlayerVisualStatePacket::decode)
            .consumerMainThread(PlayerVisualStatePacket::handle)
            .add();
        CHANNEL.messageBuilder(HudResourceStatePacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(HudResourceStatePacket::encode)
            .decoder(HudResourceStatePacket::decode)
            .consumerMainThread(HudResourceStatePacket::handle)
            .add();
        // Registered last; appending here keeps every earlier id unchanged.
        CHANNEL.messageBuilder(PresentationChatPacket.class, nextMessageId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(PresentationChatPacket::encode)
            .decoder(PresentationChatPacket::decode)
            .consumerMainThread(PresentationChatPacket::handle)
            .add();
    }

    /**
     * Client-side helpers from here down to requestConfiguredItem only build a packet and hand it
     * to sendToServer; replies arrive later as the client-bound packets registered above.
     */
    public static void requestOpen() {
        CHANNEL.sendToServer(new OpenEditorPacket());
    }

    public static void requestTalentBook() {
        CHANNEL.sendToServer(new OpenTalentBookPacket());
    }

    public static void requestDraw(ResourceLocation poolId) {
        CHANNEL.sendToServer(new OpenDrawPacket(poolId));
    }

    public static void refreshDraw(UUID sessionId) {
        // Refresh and select share one packet type; the static factories set which action the
        // server performs for that session.
        CHANNEL.sendToServer(DrawActionPacket.refresh(sessionId));
    }

    public static void selectDraw(UUID sessionId, ResourceLocation talentId) {
        CHANNEL.sendToServer(DrawActionPacket.select(sessionId, talentId));
    }

    public static void requestSynthesis(ResourceLocation target) {
        CHANNEL.sendToServer(new SynthesizeTalentPacket(target));
    }

    /**
     * confirm carries the player's choice for the item submission session identified by sessionId.
     */
    public static void submitItemSubmission(UUID sessionId, boolean confirm) {
        CHANNEL.sendToServer(new SubmitItemSubmissionPacket(sessionId, confirm));
    }

    /**
     * Server-side: the caller builds the packet, this only routes it to the one player.
     */
    public static void sendItemSubmissionOpen(ServerPlayer player, ItemSubmissionOpenPacket packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendItemSubmissionResult(ServerPlayer player, ItemSubmissionResultPacket packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Every submit* helper carries the same five values: the revision the client edited against,
     * the definition id, its JSON text, whether to commit or only validate, and a requestId the
     * server echoes back in ValidationResultPacket.from so the client can match replies to
     * requests.
     */
    public static void submitTalent(long baseRevision, ResourceLocation id, String json, boolean commit, long requestId) {
        CHANNEL.sendToServer(new SubmitTalentPacket(baseRevision, id, json, commit, requestId));
    }

    public static void submitPool(long baseRevision, ResourceLocation id, String json, boolean commit, long requestId) {
        CHANNEL.sendToServer(new SubmitPoolPacket(baseRevision, id, json, commit, requestId));
    }

    public static void submitRarity(long baseRevision, ResourceLocation id, String json, boolean commit, long requestId) {
        CHANNEL.sendToServer(new SubmitRarityPacket(baseRevision, id, json, commit, requestId));
    }

    public static void submitCounter(long baseRevision, ResourceLocation id, String json, boolean commit, long requestId) {
        CHANNEL.sendToServer(new SubmitCounterPacket(baseRevision, id, json, commit, requestId));
    }

    public static void submitLayout(long baseRevision, ResourceLocation id, String json, boolean commit, long requestId) {
        CHANNEL.sendToServer(new SubmitLayoutPacket(baseRevision, id, json, commit, requestId));
    }

    public static void submitConfiguredItem(long baseRevision, ResourceLocation id, String json, boolean commit, long requestId) {
        CHANNEL.sendToServer(new SubmitConfiguredItemPacket(baseRevision, id, json, commit, requestId));
    }

    /**
     * Deletion needs no JSON, only the kind and id plus the base revision.
     */
    public static void deleteDefinition(long baseRevision, DefinitionKind kind, ResourceLocation id) {
        CHANNEL.sendToServer(new DeleteDefinitionPacket(baseRevision, kind, id));
    }

    public static void requestTransactionHistory() {
        CHANNEL.sendToServer(new RequestTransactionHistoryPacket());
    }

    /**
     * Undo names the transaction by UUID; the base revision is sent alongside it as for submits
     * and deletes.
     */
    public static void undoTransaction(long baseRevision, UUID transactionId) {
        CHANNEL.sendToServer(new UndoDefinitionTransactionPacket(baseRevision, transactionId));
    }

    public static void requestTalent(ResourceLocation id) {
        CHANNEL.sendToServer(new RequestTalentPacket(id));
    }

    public static void requestPool(ResourceLocation id) {
        CHANNEL.sendToServer(new RequestPoolPacket(id));
    }

    public static void requestRarity(ResourceLocation id) {
        CHANNEL.sendToServer(new RequestRarityPacket(id));
    }

    public static void requestCounter(ResourceLocation id) {
        CHANNEL.sendToServer(new RequestCounterPacket(id));
    }

    public static void requestLayout(ResourceLocation id) {
        CHANNEL.sendToServer(new RequestLayoutPacket(id));
    }

    public static void requestConfiguredItem(ResourceLocation id) {
        CHANNEL.sendToServer(new RequestConfiguredItemPacket(id));
    }

    /**
     * The client builds the status packet itself; this answers the requirements sent by
     * sendResourceRequirements.
     */
    public static void sendClientResourceStatus(ClientResourceStatusPacket packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * Copies four fields of the client's settings into the packet; globalTemplateAvailable is not
     * sent this way and only travels in the server-to-client EditorSettingsPacket.
     */
    public static void updateSettings(EditorRuntimeSettings settings) {
        CHANNEL.sendToServer(new UpdateEditorSettingsPacket(
            settings.automaticSynthesis(),
            settings.synthesisSoundAudience(),
            settings.synthesisMessageAudience(),
            settings.soundOverlapPolicy()
        ));
    }

    public static void runManagementAction(EditorSettingsService.ManagementAction action) {
        CHANNEL.sendToServer(new EditorManagementActionPacket(action));
    }

    /**
     * Import and preview reuse the management packet with a string argument, the archive path for
     * IMPORT and free input for PREVIEW_IMPORT.
     */
    public static void importSettings(String archivePath) {
        CHANNEL.sendToServer(new EditorManagementActionPacket(EditorSettingsService.ManagementAction.IMPORT, archivePath));
    }

    public static void previewImport(String input) {
        CHANNEL.sendToServer(new EditorManagementActionPacket(EditorSettingsService.ManagementAction.PREVIEW_IMPORT, input));
    }

    /**
     * Reads the current values from TalentEditorMod.SETTINGS at send time, so each call reflects
     * whatever the settings hold at that moment.
     */
    public static void sendSettings(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new EditorSettingsPacket(
            TalentEditorMod.SETTINGS.automaticSynthesis(),
            TalentEditorMod.SETTINGS.synthesisSoundAudience(),
            TalentEditorMod.SETTINGS.synthesisMessageAudience(),
            TalentEditorMod.SETTINGS.soundOverlapPolicy(),
            TalentEditorMod.SETTINGS.globalTemplateAvailable()
        ));
    }

    /**
     * Calls sendSettings for each ServerPlayer in the collection the server call chain yields, so
     * every one of them gets the same values.
     */
    public static void syncSettings(MinecraftServer server) {
        server.m_6846_().m_11314_().forEach(EditorNetwork::sendSettings);
    }

    /**
     * Echoes the action with its success flag and detail text so the client can tell which request
     * the result belongs to.
     */
    public static void sendManagementResult(ServerPlayer player, EditorSettingsService.ManagementResult result) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new EditorManagementResultPacket(
            result.action(),
            result.successful(),
            result.detail()
        ));
    }

    /**
     * The sound, source, volume and pitch come from the action; the overlap policy is passed
     * separately so the caller decides how overlapping sounds are handled.
     */
    public static void sendSynthesisSound(
        ServerPlayer player,
        PlaySoundAction action,
        EditorRuntimeSettings.SoundOverlapPolicy overlapPolicy
    ) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SynthesisSoundPacket(
            action.sound(),
            action.source(),
            action.volume(),
            action.pitch(),
            overlapPolicy
        ));
    }

    /**
     * The caller builds the wave packet; only the one player receives it.
     */
    public static void sendParticleWave(ServerPlayer player, ParticleWavePacket packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * TRACKING_ENTITY_AND_SELF delivers to the subject and to every player tracking it, so others
     * also see the transform.
     */
    public static void sendPresentationTransform(ServerPlayer subject, PresentationTransformPacket packet) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> subject), packet);
    }

    /**
     * Builds the editor's full catalog from one active snapshot and raw set read at the start, so
     * all summaries in the packet describe the same revision and contentHash. Afterwards it sends
     * the player-facing configured item catalog as a separate packet.
     */
    public static void sendBootstrap(ServerPlayer player, boolean openScreen) {
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        RawDefinitionSet raw = TalentEditorMod.DEFINITIONS.activeRaw();
        // Flattens every reverse-reference list and keeps at most 50_000 references; the full
        // count below is computed separately so truncation can be reported.
        List<DefinitionReference> references = snapshot.reverseReferences().values().stream()
            .flatMap(List::stream)
            .limit(50_000)
            .toList();
        // If the flattened lists hold 60_000 references in total, 50_000 are sent and the
        // truncated flag passed to EditorBootstrap is true; at 40_000 all are sent and it is
        // false.
        long totalReferences = snapshot.reverseReferences().values().stream().mapToLong(List::size).sum();
        // Rarities sort by their order value, then by id string for equal orders, before the
        // MAX_RARITY_ENTRIES cap; the inbound count is the number of references pointing at that
        // rarity.
        List<EditorBootstrap.RaritySummary> rarities = snapshot.rarities().values().stream()
            .sorted(Comparator.comparingInt(RarityDefinition::order).thenComparing(rarity -> rarity.id().toString()))
            .limit(MAX_RARITY_ENTRIES)
            .map(rarity -> summarize(
                rarity,
                source(raw.raritySources(), rarity.id()),
                snapshot.referencesTo(DefinitionKind.RARITY, rarity.id()).size()
            ))
            .toList();
        // Talent summaries also get the raw JSON object for the id, which summarize reads for
        // relation data that the compiled definition does not carry.
        List<EditorBootstrap.TalentSummary> talents = snapshot.talents().values().stream()
            .sorted(Comparator.comparing(talent -> talent.id().toString()))
            .limit(MAX_CATALOG_ENTRIES)
            .map(talent -> summarize(
                talent,
                raw.talents().get(talent.id()),
                source(raw.talentSources(), talent.id()),
                snapshot.referencesTo(DefinitionKind.TALENT, talent.id()).size()
            ))
            .toList();
        List<EditorBootstrap.PoolSummary> pools = snapshot.pools().values().stream()
            .sorted(Comparator.comparing(pool -> pool.id().toString()))
            .limit(MAX_POOL_ENTRIES)
            .map(pool -> summarize(
                pool,
                source(raw.poolSources(), pool.id()),
                snapshot.referencesTo(DefinitionKind.POOL, pool.id()).size()
            ))
            .toList();
        List<EditorBootstrap.CounterSummary> counters = snapshot.counters().values().stream()
            .sorted(Comparator.comparing(counter -> counter.id().toString()))
            .limit(MAX_COUNTER_ENTRIES)
            .map(counter -> summarize(
                counter,
                source(raw.counterSources(), counter.id()),
                snapshot.referencesTo(DefinitionKind.COUNTER, counter.id()).size()
            ))
            .toList();
        // Layouts sort by priority highest first; reversed() applies only to the priority
        // comparator, so ties still sort by id string ascending. The boolean marks the layout
        // equal to the snapshot's active book layout.
        List<EditorBootstrap.LayoutSummary> layouts = snapshot.layouts().values().stream()
            .sorted(Comparator.comparingInt(TalentBookLayoutDefinition::priority).reversed()
                .thenComparing(layout -> layout.id().toString()))
            .limit(MAX_LAYOUT_ENTRIES)
            .map(layout -> summarize(
                layout,
                source(raw.layoutSources(), layout.id()),
                snapshot.bookLayout().equals(layout)
            ))
            .toList();
        // Configured items are summarized here even when disabled or unavailable, unlike the
        // player catalog in sendConfiguredItemCatalog.
        List<EditorBootstrap.ConfiguredItemSummary> configuredItems = snapshot.configuredItems().values().stream()
            .sorted(Comparator.comparing(item -> item.id().toString()))
            .limit(MAX_CONFIGURED_ITEM_ENTRIES)
            .map(item -> summarize(
                item,
                source(raw.configuredItemSources(), item.id()),
                snapshot.referencesTo(DefinitionKind.ITEM, item.id()).size()
            ))
            .toList();
        // The flag after references is true only when the 50_000 limit dropped some; the three tag
        // lists come from three registries reached through the player, each capped by
        // MAX_TAG_ENTRIES.
        EditorBootstrap bootstrap = new EditorBootstrap(
            snapshot.revision(),
            snapshot.contentHash(),
            rarities,
            talents,
            pools,
            counters,
            layouts,
            references,
            totalReferences > references.size(),
            tagIds(player.m_284548_().m_9598_().m_175515_(Registries.f_256939_)),
            tagIds(player.m_284548_().m_9598_().m_175515_(Registries.f_256913_)),
            tagIds(player.m_284548_().m_9598_().m_175515_(Registries.f_268580_)),
            AttributeCatalog.capture(player).stream().limit(MAX_CATALOG_ENTRIES).toList(),
            configuredItems,
            numericStates(snapshot, player)
        );
        // The bootstrap goes out before the item catalog, so the client receives the catalog after
        // the editor data.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BootstrapPacket(bootstrap, openScreen));
        sendConfiguredItemCatalog(player);
    }

    /**
     * Sends only items that are both enabled and available, sorted by id, each with its clipped
     * name and at most 32 clipped description lines. The revision lets the client tie the catalog
     * to a snapshot.
     */
    public static void sendConfiguredItemCatalog(ServerPlayer player) {
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        List<ConfiguredItemCatalogPacket.Entry> items = snapshot.configuredItems().values().stream()
            .filter(item -> item.enabled() && item.available())
            .sorted(Comparator.comparing(item -> item.id().toString()))
            .limit(MAX_CONFIGURED_ITEM_ENTRIES)
            .map(item -> new ConfiguredItemCatalogPacket.Entry(
                item.id(),
                clipCatalogText(item.name().fallbackText()),
                item.description().stream().limit(32)
                    .map(line -> clipCatalogText(line.fallbackText()))
                    .toList(),
                item.customModelData(),
                item.glint()
            ))
            .toList();
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ConfiguredItemCatalogPacket(
            snapshot.revision(),
            items
        ));
    }

    /**
     * Gathers numeric state ids referenced by any talent action plus the ones the player already
     * holds, removes duplicates through the set, and returns them sorted by id string and capped
     * at MAX_CATALOG_ENTRIES. Because of the final sort, the talent-sorted insertion order does
     * not affect the result.
     */
    private static List<ResourceLocation> numericStates(RuntimeSnapshot snapshot, ServerPlayer player) {
        LinkedHashSet<ResourceLocation> states = new LinkedHashSet<>();
        snapshot.talents().values().stream()
            .sorted(Comparator.comparing(talent -> talent.id().toString()))
            .forEach(talent -> {
                collectNumericStates(states, talent.activeEffects());
                collectNumericStates(states, talent.onAcquire());
                collectNumericStates(states, talent.onSynthesize());
                collectNumericStates(states, talent.onRemove());
                // Each trigger contributes both its normal actions and its failure actions, so
                // states touched only on failure are still listed.
                talent.triggers().forEach(trigger -> {
                    collectNumericStates(states, trigger.actions());
                    collectNumericStates(states, trigger.failureActions());
                });
            });
        // Adds the player's own state keys, so states held by the player appear even when no
        // current talent action names them.
        states.addAll(PlayerTalents.numericStates(player).keySet());
        return states.stream()
            .sorted(Comparator.comparing(ResourceLocation::toString))
            .limit(MAX_CATALOG_ENTRIES)
            .toList();
    }

    /**
     * Unwraps each action through ConditionalAction::unwrap, then keeps states from two action
     * types: ModifyNumericStateAction and HudResourceAction. Other action types add nothing.
     * Adding to a set makes repeated ids harmless.
     */
    private static void collectNumericStates(Set<ResourceLocation> states, List<CompiledAction> actions) {
        actions.stream()
            .map(ConditionalAction::unwrap)
            .filter(ModifyNumericStateAction.class::isInstance)
            .map(ModifyNumericStateAction.class::cast)
            .map(ModifyNumericStateAction::state)
            .forEach(states::add);
        // Second pass over the same list for HUD resource actions, whose state ids join the same
        // set.
        actions.stream()
            .map(ConditionalAction::unwrap)
            .filter(HudResourceAction.class::isInstance)
            .map(HudResourceAction.class::cast)
            .map(HudResourceAction::state)
            .forEach(states::add);
    }

    /**
     * The requestId from the submit packet is passed back so the client can match this result to
     * its request.
     */
    public static void sendValidation(ServerPlayer player, long requestId, EditorSubmissionResult result) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), ValidationResultPacket.from(result, requestId));
    }

    public static void sendDeletionResult(ServerPlayer player, DefinitionDeletionResultPacket result) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), result);
    }

    /**
     * Stamps the list with the active revision at send time, alongside the transactions the caller
     * supplies.
     */
    public static void sendTransactionHistory(ServerPlayer player, List<EditorTransactionSummary> transactions) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TransactionHistoryPacket(
            TalentEditorMod.SNAPSHOTS.active().revision(),
            transactions
        ));
    }

    public static void sendUndoResult(ServerPlayer player, DefinitionUndoResultPacket result) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), result);
    }

    /**
     * Serializes with pretty printing and refuses anything longer than 131_072 characters; length
     * counts UTF-16 chars, not encoded bytes. Oversized definitions are not sent; instead the
     * player gets a message keyed by the definition id.
     */
    public static void sendTalentDefinition(ServerPlayer player, ResourceLocation id, JsonObject definition) {
        String json = GSON.toJson(definition);
        if (json.length() > 131_072) {
            player.m_213846_(Component.m_237110_("message.talent_editor.definition_too_large", id.toString()));
            return;
        }
        // The packet carries the active revision read now, together with the id and the JSON text.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TalentDefinitionPacket(
            TalentEditorMod.SNAPSHOTS.active().revision(),
            id,
            json
        ));
    }

    /**
     * Same limit and rejection path as sendTalentDefinition, with a pool-specific message key.
     */
    public static void sendPoolDefinition(ServerPlayer player, ResourceLocation id, JsonObject definition) {
        String json = GSON.toJson(definition);
        if (json.length() > 131_072) {
            player.m_213846_(Component.m_237110_("message.talent_editor.pool_definition_too_large", id.toString()));
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PoolDefinitionPacket(
            TalentEditorMod.SNAPSHOTS.active().revision(),
            id,
            json
        ));
    }

    /**
     * Same limit and rejection path, with a rarity-specific message key.
     */
    public static void sendRarityDefinition(ServerPlayer player, ResourceLocation id, JsonObject definition) {
        String json = GSON.toJson(definition);
        if (json.length() > 131_072) {
            player.m_213846_(Component.m_237110_("message.talent_editor.rarity_definition_too_large", id.toString()));
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new RarityDefinitionPacket(
            TalentEditorMod.SNAPSHOTS.active().revision(),
            id,
            json
        ));
    }

    /**
     * Same limit and rejection path, with a counter-specific message key.
     */
    public static void sendCounterDefinition(ServerPlayer player, ResourceLocation id, JsonObject definition) {
        String json = GSON.toJson(definition);
        if (json.length() > 131_072) {
            player.m_213846_(Component.m_237110_("message.talent_editor.counter_definition_too_large", id.toString()));
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CounterDefinitionPacket(
            TalentEditorMod.SNAPSHOTS.active().revision(),
            id,
            json
        ));
    }

    /**
     * Same limit and rejection path, with a layout-specific message key.
     */
    public static void sendLayoutDefinition(ServerPlayer player, ResourceLocation id, JsonObject definition) {
        String json = GSON.toJson(definition);
        if (json.length() > 131_072) {
            player.m_213846_(Component.m_237110_("message.talent_editor.layout_definition_too_large", id.toString()));
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new LayoutDefinitionPacket(
            TalentEditorMod.SNAPSHOTS.active().revision(),
            id,
            json
        ));
    }

    /**
     * Same limit and rejection path, with a configured-item-specific message key.
     */
    public static void sendConfiguredItemDefinition(ServerPlayer player, ResourceLocation id, JsonObject definition) {
        String json = GSON.toJson(definition);
        if (json.length() > 131_072) {
            player.m_213846_(Component.m_237110_("message.talent_editor.configured_item_definition_too_large", id.toString()));
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ConfiguredItemDefinitionPacket(
            TalentEditorMod.SNAPSHOTS.active().revision(),
            id,
            json
        ));
    }

    /**
     * Builds the state once and uses it twice: the full state plus the active book layout go only
     * to the player, while its render view goes to the player and every tracker keyed by the
     * player's UUID, so others draw the same visuals.
     */
    public static void sendPlayerState(ServerPlayer player, boolean openScreen) {
        PlayerTalentState state = buildPlayerState(player);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PlayerTalentStatePacket(
            state,
            TalentEditorMod.SNAPSHOTS.active().bookLayout(),
            openScreen
        ));
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new PlayerVisualStatePacket(
            player.m_20148_(),
            state.render()
        ));
    }

    /**
     * Builds a fresh render view from the player's active sources and sends it to one recipient
     * only; the recipient receives the subject's visuals without the subject's full state.
     */
    public static void sendPlayerVisualState(ServerPlayer subject, ServerPlayer recipient) {
        PlayerTalentState.RenderView render = PlayerTalentStateFactory.renderView(
            TalentEditorMod.SNAPSHOTS.active(),
            subject,
            PlayerTalents.activeSources(subject)
        );
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> recipient),
            new PlayerVisualStatePacket(subject.m_20148_(), render)
        );
    }

    /**
     * Same render view as the two-player overload, but broadcast to the subject and all players
     * tracking it.
     */
    public static void sendPlayerVisualState(ServerPlayer subject) {
        PlayerTalentState.RenderView render = PlayerTalentStateFactory.renderView(
            TalentEditorMod.SNAPSHOTS.active(),
            subject,
            PlayerTalents.activeSources(subject)
        );
        CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> subject),
            new PlayerVisualStatePacket(subject.m_20148_(), render)
        );
    }

    /**
     * Computes HUD resources from the active snapshot and the player's active sources and sends
     * them only to that player.
     */
    public static void sendHudResources(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HudResourceStatePacket(
            PlayerTalentStateFactory.hudResources(
                TalentEditorMod.SNAPSHOTS.active(),
                player,
                PlayerTalents.activeSources(player)
            )
        ));
    }

    /**
     * Removes duplicate ids, sorts by id string and keeps at most 4_096 entries, each paired with
     * the player's current counter value. For ids b, a, a the packet holds a then b. When no ids
     * are given nothing is sent.
     */
    public static void sendCounterProgress(ServerPlayer player, Collection<ResourceLocation> ids) {
        List<CounterProgressPacket.Entry> entries = ids.stream()
            .distinct()
            .sorted(Comparator.comparing(ResourceLocation::toString))
            .limit(4_096)
            .map(id -> new CounterProgressPacket.Entry(id, PlayerTalents.counter(player, id)))
            .toList();
        if (!entries.isEmpty()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CounterProgressPacket(entries));
        }
    }

    /**
     * For each player on the server, sends the player state without opening a screen, then the
     * resource requirements for the active snapshot.
     */
    public static void syncAllPlayerStates(MinecraftServer server) {
        server.m_6846_().m_11314_().forEach(player -> {
            sendPlayerState(player, false);
            sendResourceRequirements(player);
        });
    }

    /**
     * Computes the requirement catalog from the active snapshot and records it through
     * CLIENT_RESOURCES.begin with the player's UUID, the name from the player's profile call,
     * revision and content hash before sending the same values to the client. Recording first
     * means the server already holds the expected revision and hash when the client's status
     * packet comes back.
     */
    public static void sendResourceRequirements(ServerPlayer player) {
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        ClientResourceRequirementCatalog.Result catalog = ClientResourceRequirementCatalog.from(snapshot);
        TalentEditorMod.CLIENT_RESOURCES.begin(
            player.m_20148_(),
            player.m_36316_().getName(),
            snapshot.revision(),
            snapshot.contentHash(),
            catalog.requirements(),
            catalog.truncated()
        );
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClientResourceRequirementsPacket(
            snapshot.revision(),
            snapshot.contentHash(),
            catalog.truncated(),
            catalog.requirements()
        ));
    }

    public static void sendDrawResult(ServerPlayer player, DrawResult result) {
        // A result with a session is shown as a draw screen; a result without one is sent as a
        // plain status with any acquired talent.
        if (result.session().isPresent()) {
            DrawSession session = result.session().orElseThrow();
            RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
            TalentPoolDefinition pool = snapshot.pools().get(session.poolId());
            // The session's pool may no longer exist in the active snapshot; the player then gets
            // POOL_NOT_FOUND with no acquired talent instead of a session view.
            if (pool == null) {
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DrawResultPacket(
                    DrawResult.Status.POOL_NOT_FOUND,
                    Optional.empty()
                ));
                return;
            }
            // Each offered talent id becomes a view built from the active snapshot.
            List<PlayerTalentState.TalentView> offers = session.offers().stream()
                .map(id -> PlayerTalentStateFactory.view(snapshot, id))
                .toList();
            // The pity flag is true when the next draw reaches the threshold. With pityAfter 10
            // and a pity count of 9 it is true, at 8 it is false, and a pityAfter of 0 always
            // gives false.
            DrawSessionView view = new DrawSessionView(
                session.id(),
                session.definitionRevision(),
                session.poolId(),
                PlayerTalentStateFactory.clipText(pool.name().fallbackText()),
                PlayerTalents.drawTokens(player),
                session.refreshesRemaining(),
                pool.iconSize(),
                TalentDrawService.luckValue(player, pool),
                PlayerTalents.drawPity(player, pool.id()),
                pool.pityAfter(),
                pool.pityAfter() > 0 && PlayerTalents.drawPity(player, pool.id()) >= pool.pityAfter() - 1,
                TalentDrawService.rarityProbabilitiesForPlayer(snapshot, pool, player),
                offers
            );
            // The session packet also carries the active book layout; the status and acquired
            // values of the result are not sent on this path.
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DrawSessionPacket(
                view,
                TalentEditorMod.SNAPSHOTS.active().bookLayout()
            ));
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DrawResultPacket(
            result.status(),
            result.acquired()
        ));
    }

    public static void sendSynthesisResult(ServerPlayer player, SynthesisResult result) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), SynthesisResultPacket.from(result));
    }

    /**
     * Package-visible so other classes in this package can build the same state that
     * sendPlayerState sends.
     */
    static PlayerTalentState buildPlayerState(ServerPlayer player) {
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        return PlayerTalentStateFactory.buildForPlayer(snapshot, player);
    }

    /**
     * Relation data comes from the raw JSON through TalentRelationSummary, while names, flags and
     * synthesis data come from the compiled talent. Category lists keep their order and are cut at
     * 256; acquire and consume talent lists are de-duplicated, sorted by id string and cut at 256.
     */
    private static EditorBootstrap.TalentSummary summarize(
        TalentDefinition talent,
        JsonObject raw,
        String source,
        int inboundReferences
    ) {
        TalentRelationSummary relations = TalentRelationSummary.from(raw);
        return new EditorBootstrap.TalentSummary(
            talent.id(),
            clipCatalogText(talent.name().fallbackText()),
            talent.rarity(),
            talent.enabled(),
            talent.available(),
            talent.categories().stream().limit(256).toList(),
            source,
            inboundReferences,
            talent.icon(),
            relations.acquireTalents().stream().distinct()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .limit(256)
                .toList(),
            relations.acquireEditable(),
            relations.acquireMode(),
            Math.min(256, relations.acquireOtherConditions()),
            talent.synthesis().enabled(),
            talent.synthesis().consumeTalents().stream().distinct()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .limit(256)
                .toList(),
            Math.min(256, talent.synthesis().consumeCounters().size() + talent.synthesis().consumeItems().size())
        );
    }

    /**
     * Copies the rarity fields with the name clipped and the given inbound reference count.
     */
    private static EditorBootstrap.RaritySummary summarize(
        RarityDefinition rarity,
        String source,
        int inboundReferences
    ) {
        return new EditorBootstrap.RaritySummary(
            rarity.id(),
            clipCatalogText(rarity.name().fallbackText()),
            rarity.color(),
            rarity.order(),
            rarity.enabled(),
            rarity.offerable(),
            rarity.baseWeight(),
            source,
            inboundReferences
        );
    }

    /**
     * Copies the pool's rarity weights into a LinkedHashMap in id-string order, keeping at most
     * MAX_POOL_RARITY_WEIGHTS entries; the linked map keeps that sorted order in the summary.
     */
    private static EditorBootstrap.PoolSummary summarize(
        TalentPoolDefinition pool,
        String source,
        int inboundReferences
    ) {
        LinkedHashMap<ResourceLocation, Double> rarityWeights = new LinkedHashMap<>();
        pool.rarityWeights().entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
            .limit(MAX_POOL_RARITY_WEIGHTS)
            .forEach(entry -> rarityWeights.put(entry.getKey(), entry.getValue()));
        return new EditorBootstrap.PoolSummary(
            pool.id(),
            clipCatalogText(pool.name().fallbackText()),
            pool.enabled(),
            pool.choices(),
            pool.refreshes(),
            pool.maxOwned(),
            pool.excludeOwned(),
            rarityWeights,
            source,
            inboundReferences
        );
    }

    /**
     * Event and visibility are sent as their serialized names rather than as enum values.
     */
    private static EditorBootstrap.CounterSummary summarize(
        CounterRuleDefinition counter,
        String source,
        int inboundReferences
    ) {
        return new EditorBootstrap.CounterSummary(
            counter.id(),
            clipCatalogText(counter.name().fallbackText()),
            counter.event().serializedName(),
            counter.enabled(),
            counter.available(),
            counter.categories(),
            counter.visibility().serializedName(),
            source,
            inboundReferences
        );
    }

    /**
     * The boolean says whether this layout is the active book layout; slots and pages are sent as
     * counts only, and the final reference count is always 0.
     */
    private static EditorBootstrap.LayoutSummary summarize(
        TalentBookLayoutDefinition layout,
        String source,
        boolean active
    ) {
        return new EditorBootstrap.LayoutSummary(
            layout.id(),
            layout.enabled(),
            active,
            layout.priority(),
            layout.background(),
            layout.panelPercent(),
            layout.columns(),
            layout.rows(),
            layout.slotWidth(),
            layout.slotHeight(),
            layout.iconSize(),
            layout.slots().size(),
            layout.pages().size(),
            layout.showGeneratedEffects(),
            source,
            0
        );
    }

    /**
     * Copies the item's catalog fields with the name clipped and the given inbound reference
     * count.
     */
    private static EditorBootstrap.ConfiguredItemSummary summarize(
        ConfiguredItemDefinition item,
        String source,
        int inboundReferences
    ) {
        return new EditorBootstrap.ConfiguredItemSummary(
            item.id(),
            clipCatalogText(item.name().fallbackText()),
            item.enabled(),
            item.available(),
            item.customModelData(),
            item.glint(),
            source,
            inboundReferences
        );
    }

    /**
     * Looks up the source string for an id; an id with no recorded source reports "unknown". The
     * result is clipped like other catalog text.
     */
    private static String source(Map<ResourceLocation, String> sources, ResourceLocation id) {
        return clipCatalogText(sources.getOrDefault(id, "unknown"));
    }

    /**
     * Strings up to MAX_CATALOG_TEXT are returned unchanged. A 600-character string keeps its
     * first 511 characters plus an ellipsis, giving 512.
     */
    private static String clipCatalogText(String value) {
        if (value.length() <= MAX_CATALOG_TEXT) {
            return value;
        }
        return value.substring(0, MAX_CATALOG_TEXT - 1) + "…";
    }

    /**
     * Collects the tag ids of the given registry, sorted by their string form and capped at
     * MAX_TAG_ENTRIES.
     */
    private static <T> List<ResourceLocation> tagIds(Registry<T> registry) {
        return registry.m_203613_()
            .map(tag -> tag.f_203868_())
            .sorted(Comparator.comparing(ResourceLocation::toString))
            .limit(MAX_TAG_ENTRIES)
            .toList();
    }
}

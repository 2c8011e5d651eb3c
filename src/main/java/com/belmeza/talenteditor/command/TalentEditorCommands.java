/*
 * Registers the talent_editor command tree and implements each subcommand as a static handler.
 * Each handler reads the active runtime snapshot from TalentEditorMod.SNAPSHOTS, changes player
 * data through PlayerTalents or a mod service, and then pushes the new state to the affected
 * clients with EditorNetwork. Handlers that change talents follow one order: change the data,
 * refresh talent attributes, send the player state, then report to the command source. Token and
 * counter handlers skip the refresh. Read-only diagnostics (status, resources, trace, validate,
 * catalog and the items list) turn snapshot and service data into plain text lines and cap long
 * listings. Each handler's int return becomes the command result, usually the number of players or
 * entries affected or listed.
 */
package com.belmeza.talenteditor.command;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.catalog.AttributeCatalog;
import com.belmeza.talenteditor.catalog.AttributeDescriptor;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.player.PlayerTalents;
import com.belmeza.talenteditor.resource.ClientResourceRequirement;
import com.belmeza.talenteditor.resource.ClientResourceRequirementCatalog;
import com.belmeza.talenteditor.resource.ClientResourceStatus;
import com.belmeza.talenteditor.resource.ClientResourceStatusTracker;
import com.belmeza.talenteditor.runtime.ConditionEvaluator;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import com.belmeza.talenteditor.runtime.TalentAttributeRuntime;
import com.belmeza.talenteditor.runtime.TalentTriggerService;
import com.belmeza.talenteditor.runtime.TriggerTraceBuffer;
import com.belmeza.talenteditor.runtime.TriggerTraceEntry;
import com.belmeza.talenteditor.synthesis.SynthesisResult;
import com.belmeza.talenteditor.validation.ValidationIssue;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Holds no state of its own; every handler reaches shared state through TalentEditorMod's static
 * services and the active snapshot.
 */
public final class TalentEditorCommands {
    /**
     * Caps the lines printed by the items list and catalog attributes listings; their trailing
     * summary line still reports the full match count.
     */
    private static final int MAX_CATALOG_RESULTS = 40;
    /**
     * Caps the issue lines printed by validate; issues beyond this are folded into one count line.
     */
    private static final int MAX_ISSUES = 40;
    /**
     * Pool used when draw is run without a pool argument.
     */
    private static final ResourceLocation DEFAULT_POOL =
            new ResourceLocation("talent_editor", "default");

    /**
     * Prevents instantiation, since every member is static.
     */
    private TalentEditorCommands() {
    }

    /**
     * Builds the whole tree under the single talent_editor literal. Only book, draw and synthesize
     * lack a requires predicate; every other branch is gated by requires with the argument 2 on
     * the source. Suggestion providers call TalentEditorMod.SNAPSHOTS.active() each time they run,
     * so completions follow whatever snapshot is active while the command is typed, not the one
     * present at registration.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The argument parsers bound the numeric inputs. Token add takes 1..1,000,000 and token
        // set 0..1,000,000. Counter set takes 0..10^12 and counter add takes ±10^12. Give count
        // takes 1..2304 (36 × 64) and defaults to 1, and trace show takes 1..40 and defaults to
        // 10. Synthesize suggests only talents whose synthesis is enabled, while grant and revoke
        // suggest every talent id. A missing optional greedy query is passed on as an empty
        // string.
        dispatcher.register(Commands.m_82127_("talent_editor")
                .then(Commands.m_82127_("book")
                        .executes(context -> book(context.getSource())))
                .then(Commands.m_82127_("draw")
                        .executes(context -> draw(context.getSource(), DEFAULT_POOL))
                        .then(Commands.m_82129_("pool", ResourceLocationArgument.m_106984_())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82926_(
                                        TalentEditorMod.SNAPSHOTS.active().pools().keySet(), builder))
                                .executes(context -> draw(context.getSource(),
                                        ResourceLocationArgument.m_107011_(context, "pool")))))
                .then(Commands.m_82127_("synthesize")
                        .then(Commands.m_82129_("talent", ResourceLocationArgument.m_106984_())
                                .suggests((context, builder) -> SharedSuggestionProvider
                                        .m_82957_(TalentEditorMod.SNAPSHOTS.active().talents().values().stream()
                                                .filter(talent -> talent.synthesis().enabled())
                                                .map(TalentDefinition::id), builder))
                                .executes(context -> synthesize(context.getSource(),
                                        ResourceLocationArgument.m_107011_(context, "talent")))))
                .then(Commands.m_82127_("open")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> open(context.getSource())))
                .then(Commands.m_82127_("grant")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("talent", ResourceLocationArgument.m_106984_())
                                        .suggests((context, builder) -> SharedSuggestionProvider
                                                .m_82926_(TalentEditorMod.SNAPSHOTS.active().talents().keySet(), builder))
                                        .executes(context -> grant(context.getSource(),
                                                EntityArgument.m_91477_(context, "targets"),
                                                ResourceLocationArgument.m_107011_(context, "talent"))))))
                .then(Commands.m_82127_("revoke")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("talent", ResourceLocationArgument.m_106984_())
                                        .suggests((context, builder) -> SharedSuggestionProvider
                                                .m_82926_(TalentEditorMod.SNAPSHOTS.active().talents().keySet(), builder))
                                        .executes(context -> revoke(context.getSource(),
                                                EntityArgument.m_91477_(context, "targets"),
                                                ResourceLocationArgument.m_107011_(context, "talent"))))))
                .then(Commands.m_82127_("inspect")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(context -> inspect(context.getSource(),
                                        EntityArgument.m_91474_(context, "target")))))
                .then(Commands.m_82127_("tokens")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1_000_000))
                                                .executes(context -> addTokens(context.getSource(),
                                                        EntityArgument.m_91477_(context, "targets"),
                                                        IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 1_000_000))
                                                .executes(context -> setTokens(context.getSource(),
                                                        EntityArgument.m_91477_(context, "targets"),
                                                        IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.m_82127_("counters")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("get")
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("counter", ResourceLocationArgument.m_106984_())
                                                .suggests((context, builder) -> SharedSuggestionProvider
                                                        .m_82926_(TalentEditorMod.SNAPSHOTS.active().counters().keySet(), builder))
                                                .executes(context -> getCounter(context.getSource(),
                                                        EntityArgument.m_91474_(context, "target"),
                                                        ResourceLocationArgument.m_107011_(context, "counter"))))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("counter", ResourceLocationArgument.m_106984_())
                                                .suggests((context, builder) -> SharedSuggestionProvider
                                                        .m_82926_(TalentEditorMod.SNAPSHOTS.active().counters().keySet(), builder))
                                                .then(Commands.m_82129_("value", LongArgumentType.longArg(0, 1_000_000_000_000L))
                                                        .executes(context -> setCounter(context.getSource(),
                                                                EntityArgument.m_91477_(context, "targets"),
                                                                ResourceLocationArgument.m_107011_(context, "counter"),
                                                                LongArgumentType.getLong(context, "value")))))))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("counter", ResourceLocationArgument.m_106984_())
                                                .suggests((context, builder) -> SharedSuggestionProvider
                                                        .m_82926_(TalentEditorMod.SNAPSHOTS.active().counters().keySet(), builder))
                                                .then(Commands.m_82129_("amount", LongArgumentType.longArg(-1_000_000_000_000L, 1_000_000_000_000L))
                                                        .executes(context -> addCounter(context.getSource(),
                                                                EntityArgument.m_91477_(context, "targets"),
                                                                ResourceLocationArgument.m_107011_(context, "counter"),
                                                                LongArgumentType.getLong(context, "amount")))))))
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("counter", ResourceLocationArgument.m_106984_())
                                                .suggests((context, builder) -> SharedSuggestionProvider
                                                        .m_82926_(TalentEditorMod.SNAPSHOTS.active().counters().keySet(), builder))
                                                .executes(context -> resetCounter(context.getSource(),
                                                        EntityArgument.m_91477_(context, "targets"),
                                                        ResourceLocationArgument.m_107011_(context, "counter")))))))
                .then(Commands.m_82127_("items")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("list")
                                .executes(context -> configuredItems(context.getSource(), ""))
                                .then(Commands.m_82129_("query", StringArgumentType.greedyString())
                                        .executes(context -> configuredItems(context.getSource(),
                                                StringArgumentType.getString(context, "query")))))
                        .then(Commands.m_82127_("give")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                                .suggests((context, builder) -> SharedSuggestionProvider
                                                        .m_82926_(TalentEditorMod.SNAPSHOTS.active().configuredItems().keySet(), builder))
                                                .executes(context -> giveConfiguredItem(context.getSource(),
                                                        EntityArgument.m_91477_(context, "targets"),
                                                        ResourceLocationArgument.m_107011_(context, "item"), 1))
                                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 36 * 64))
                                                        .executes(context -> giveConfiguredItem(context.getSource(),
                                                                EntityArgument.m_91477_(context, "targets"),
                                                                ResourceLocationArgument.m_107011_(context, "item"),
                                                                IntegerArgumentType.getInteger(context, "count"))))))))
                .then(Commands.m_82127_("status")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("resources")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> resources(context.getSource())))
                .then(Commands.m_82127_("trace")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> traceStatus(context.getSource()))
                        .then(Commands.m_82127_("on")
                                .executes(context -> setTrace(context.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(context -> setTrace(context.getSource(), false)))
                        .then(Commands.m_82127_("clear")
                                .executes(context -> clearTrace(context.getSource())))
                        .then(Commands.m_82127_("show")
                                .executes(context -> showTrace(context.getSource(), 10))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 40))
                                        .executes(context -> showTrace(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "count"))))))
                .then(Commands.m_82127_("validate")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> validate(context.getSource())))
                .then(Commands.m_82127_("catalog")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("attributes")
                                .executes(context -> attributes(context.getSource(), ""))
                                .then(Commands.m_82129_("query", StringArgumentType.greedyString())
                                        .executes(context -> attributes(context.getSource(),
                                                StringArgumentType.getString(context, "query"))))))
        );
    }

    /**
     * Opens a draw for the executing player from the given pool and sends the result to that
     * player's client. Any exception inside the try leads to the player_only message and a result
     * of 0, whether it comes from resolving the source as a player or from the draw and send
     * calls.
     */
    private static int draw(CommandSourceStack source, ResourceLocation poolId) {
        try {
            ServerPlayer player = source.m_81375_();
            EditorNetwork.sendDrawResult(player, TalentEditorMod.DRAWS.open(player, poolId));
            return 1;
        } catch (Exception exception) {
            source.m_81352_(Component.m_237115_("message.talent_editor.player_only"));
            return 0;
        }
    }

    /**
     * Runs synthesis toward targetId for the executing player. A failed result is sent back as a
     * failure message and returns 0 before any refresh or sync. Only a successful result refreshes
     * talent attributes and pushes the player state, and then echoes the same message as ordinary
     * feedback.
     */
    private static int synthesize(CommandSourceStack source, ResourceLocation targetId) {
        try {
            ServerPlayer player = source.m_81375_();
            SynthesisResult result = TalentEditorMod.SYNTHESES.synthesize(player, targetId);
            Component message = synthesisMessage(result);
            if (!result.successful()) {
                source.m_81352_(message);
                return 0;
            }
            TalentAttributeRuntime.refresh(player);
            EditorNetwork.sendPlayerState(player, false);
            source.m_288197_(() -> message, false);
            return 1;
        } catch (Exception exception) {
            source.m_81352_(Component.m_237115_("message.talent_editor.player_only"));
            return 0;
        }
    }

    /**
     * The translation key is the status enum name, lower-cased with Locale.ROOT so the result does
     * not depend on the server locale, appended to command.talent_editor.synthesis. A status named
     * FOO_BAR maps to command.talent_editor.synthesis.foo_bar. The target id is always the first
     * argument, and the detail's string form is added as a second argument only when present, so
     * translations for statuses with a detail must expect two arguments.
     */
    public static Component synthesisMessage(SynthesisResult result) {
        String key = "command.talent_editor.synthesis." + result.status().name().toLowerCase(Locale.ROOT);
        return result.detail().isPresent()
                ? Component.m_237110_(key, result.target().toString(), result.detail().orElseThrow().toString())
                : Component.m_237110_(key, result.target().toString());
    }

    /**
     * Adds amount draw tokens to each target and pushes each player's state, returning the number
     * of targets. The parser guarantees amount is at least 1.
     */
    private static int addTokens(CommandSourceStack source, Collection<ServerPlayer> players, int amount) {
        players.forEach(player -> {
            PlayerTalents.addDrawTokens(player, amount);
            EditorNetwork.sendPlayerState(player, false);
        });
        // Passes true as the feedback flag, as the other operator mutation handlers (tokens,
        // counters, grant, revoke, give, trace on/off/clear) do; synthesize and the read-only
        // reports pass false.
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.tokens_added", amount, players.size()), true);
        return players.size();
    }

    /**
     * Overwrites each target's draw token count with amount, where 0 is allowed, and syncs each
     * player.
     */
    private static int setTokens(CommandSourceStack source, Collection<ServerPlayer> players, int amount) {
        players.forEach(player -> {
            PlayerTalents.setDrawTokens(player, amount);
            EditorNetwork.sendPlayerState(player, false);
        });
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.tokens_set", amount, players.size()), true);
        return players.size();
    }

    /**
     * Reads one counter for a single player and reports it in chat. Because a command result is an
     * int, values above Integer.MAX_VALUE are clamped for the return only: a stored 5,000,000,000
     * is shown in full in chat but the command returns 2,147,483,647.
     */
    private static int getCounter(CommandSourceStack source, ServerPlayer player, ResourceLocation counter) {
        long value = PlayerTalents.counter(player, counter);
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.counter_value", player.m_36316_().getName(), counter.toString(), value), false);
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    /**
     * Sets the counter to value for every target, then syncs each one. The parser limits value to
     * 0..10^12, so this path never writes a negative value.
     */
    private static int setCounter(
            CommandSourceStack source, Collection<ServerPlayer> players, ResourceLocation counter, long value) {
        players.forEach(player -> {
            PlayerTalents.setCounter(player, counter, value);
            EditorNetwork.sendPlayerState(player, false);
        });
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.counter_set", counter.toString(), value, players.size()), true);
        return players.size();
    }

    /**
     * Adds amount to each target's counter through PlayerTalents.addCounter; a negative amount
     * subtracts. This handler only syncs and reports, leaving how the sum is stored to addCounter.
     */
    private static int addCounter(
            CommandSourceStack source, Collection<ServerPlayer> players, ResourceLocation counter, long amount) {
        players.forEach(player -> {
            PlayerTalents.addCounter(player, counter, amount);
            EditorNetwork.sendPlayerState(player, false);
        });
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.counter_added", amount, counter.toString(), players.size()), true);
        return players.size();
    }

    /**
     * Resets each target's counter through the COUNTERS service, unlike set and add, which call
     * PlayerTalents directly. It then syncs each player and returns the number of targets.
     */
    private static int resetCounter(CommandSourceStack source, Collection<ServerPlayer> players, ResourceLocation counter) {
        players.forEach(player -> {
            TalentEditorMod.COUNTERS.resetCounter(player, counter);
            EditorNetwork.sendPlayerState(player, false);
        });
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.counter_reset", counter.toString(), players.size()), true);
        return players.size();
    }

    /**
     * Sends the executing player's state with the flag true; every other sync call in this class
     * passes false. A non-player source, or any other exception inside the try, gets the
     * player_only message and 0.
     */
    private static int book(CommandSourceStack source) {
        try {
            EditorNetwork.sendPlayerState(source.m_81375_(), true);
            return 1;
        } catch (Exception exception) {
            source.m_81352_(Component.m_237115_("message.talent_editor.player_only"));
            return 0;
        }
    }

    /**
     * Validates the talent once, then grants it player by player. An unknown id, or a talent that
     * is disabled or unavailable, ends the command with 0 before any player is touched.
     */
    private static int grant(
            CommandSourceStack source,
            Collection<ServerPlayer> players,
            ResourceLocation talentId
    ) {
        TalentDefinition talent = TalentEditorMod.SNAPSHOTS.active().talents().get(talentId);
        if (talent == null) {
            source.m_81352_(Component.m_237110_("command.talent_editor.unknown_talent", talentId.toString()));
            return 0;
        }
        if (!talent.enabled() || !talent.available()) {
            source.m_81352_(Component.m_237110_("command.talent_editor.unavailable_talent", talentId.toString()));
            return 0;
        }

        int changed = 0;
        int denied = 0;
        // Each player ends in one of three outcomes. They are denied when the acquire condition
        // fails, skipped without a message when PlayerTalents.grant returns false, or changed. For
        // example, three targets where one fails the condition and one is refused by grant give
        // changed=1 and denied=1, and the command returns 1.
        for (ServerPlayer player : players) {
            // The acquire condition is checked for each player before PlayerTalents.grant, so this
            // operator command still enforces it; a denied player gets a chat message naming the
            // talent.
            if (!ConditionEvaluator.test(talent.acquireCondition(), player)) {
                denied++;
                player.m_213846_(Component.m_237110_(
                        "command.talent_editor.requirements_not_met", talent.name().fallbackText()));
                continue;
            }
            if (!PlayerTalents.grant(player, talentId)) {
                continue;
            }
            // Attributes are refreshed, state pushed and the acquisition presentation played only
            // after grant reports a change, so skipped targets get no sync or message.
            changed++;
            TalentAttributeRuntime.refresh(player);
            EditorNetwork.sendPlayerState(player, false);
            TalentEditorMod.PRESENTATIONS.acquired(player, talent, false);
            player.m_213846_(Component.m_237110_(
                    "command.talent_editor.granted_to_player", talent.name().fallbackText()));
        }
        // Copies into an effectively final local because the feedback supplier is a lambda and
        // changed is reassigned inside the loop.
        int finalChanged = changed;
        // Success feedback is sent even when changed is 0; a separate failure line follows only
        // when at least one player was denied.
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.grant_success", talentId.toString(), finalChanged), true);
        if (denied > 0) {
            int finalDenied = denied;
            source.m_81352_(Component.m_237110_(
                    "command.talent_editor.grant_denied", talentId.toString(), finalDenied));
        }
        return changed;
    }

    /**
     * Unlike grant, revoke does not require the talent to exist in the active snapshot, so an id
     * with no definition can still be revoked. When no definition is found, the removal
     * presentation is skipped, but attributes are still refreshed and state synced. Players for
     * whom PlayerTalents.revoke returns false are neither synced nor counted.
     */
    private static int revoke(
            CommandSourceStack source,
            Collection<ServerPlayer> players,
            ResourceLocation talentId
    ) {
        int changed = 0;
        TalentDefinition talent = TalentEditorMod.SNAPSHOTS.active().talents().get(talentId);
        for (ServerPlayer player : players) {
            if (!PlayerTalents.revoke(player, talentId)) {
                continue;
            }
            changed++;
            if (talent != null) {
                TalentEditorMod.PRESENTATIONS.removed(player, talent);
            }
            TalentAttributeRuntime.refresh(player);
            EditorNetwork.sendPlayerState(player, false);
            player.m_213846_(Component.m_237110_(
                    "command.talent_editor.revoked_from_player", talentId.toString()));
        }
        int finalChanged = changed;
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.revoke_success", talentId.toString(), finalChanged), true);
        return changed;
    }

    /**
     * Lists a player's owned talent ids, sorted by their string form so the output order is
     * stable. Each line gets the talent's fallback name only when the active snapshot defines that
     * id. The command returns the number of owned ids.
     */
    private static int inspect(CommandSourceStack source, ServerPlayer player) {
        List<ResourceLocation> owned = PlayerTalents.owned(player).stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.inspect_header", player.m_36316_().getName(), owned.size()), false);
        owned.forEach(id -> {
            TalentDefinition definition = TalentEditorMod.SNAPSHOTS.active().talents().get(id);
            String suffix = definition == null ? "" : " — " + definition.name().fallbackText();
            source.m_288197_(() -> Component.m_237113_("- " + id + suffix), false);
        });
        return owned.size();
    }

    /**
     * Sends the bootstrap payload to the executing player with the flag true. As with book, any
     * exception inside the try ends in the player_only message and 0.
     */
    private static int open(CommandSourceStack source) {
        try {
            EditorNetwork.sendBootstrap(source.m_81375_(), true);
            return 1;
        } catch (Exception exception) {
            source.m_81352_(Component.m_237115_("message.talent_editor.player_only"));
            return 0;
        }
    }

    /**
     * Prints one line summarising the active snapshot's collection sizes, the trigger service's
     * counters and the trace buffer state, and returns the talent count.
     */
    private static int status(CommandSourceStack source) {
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        TalentTriggerService.Diagnostics triggerDiagnostics = TalentEditorMod.TRIGGERS.diagnostics();
        // Counts loot rules as the sum of every per-table list plus the pattern rules. Tables
        // holding 2 and 3 rules plus 4 patterns give lootRules=9, with lootTables=2 and
        // lootPatterns=4.
        int lootRuleCount = snapshot.configuredItemLootByTable().values().stream()
                .mapToInt(List::size)
                .sum() + snapshot.configuredItemLootPatterns().size();
        source.m_288197_(() -> Component.m_237113_(String.format(
                Locale.ROOT,
                "Talent Editor revision=%d hash=%s rarities=%d pools=%d talents=%d counters=%d layouts=%d items=%d lootTables=%d lootPatterns=%d lootRules=%d activeLayout=%s activeAttributes=%d effectImmunities=%d events=%d triggerCalls=%d matched=%d actions=%d cooldownSkips=%d chanceMisses=%d limitSkips=%d reentrantSkips=%d trace=%s(%d/%d, overwritten=%d)",
                snapshot.revision(),
                shortHash(snapshot.contentHash()),
                snapshot.rarities().size(),
                snapshot.pools().size(),
                snapshot.talents().size(),
                snapshot.counters().size(),
                snapshot.layouts().size(),
                snapshot.configuredItems().size(),
                snapshot.configuredItemLootByTable().size(),
                snapshot.configuredItemLootPatterns().size(),
                lootRuleCount,
                snapshot.bookLayout().id(),
                snapshot.attributeBindings().size(),
                snapshot.effectImmunityBindings().size(),
                snapshot.triggersByEvent().size(),
                triggerDiagnostics.eventCalls(),
                triggerDiagnostics.matchedTriggers(),
                triggerDiagnostics.appliedActions(),
                triggerDiagnostics.cooldownSkips(),
                triggerDiagnostics.chanceMisses(),
                triggerDiagnostics.activationLimitSkips(),
                triggerDiagnostics.reentrantSkips(),
                TalentEditorMod.TRIGGERS.traceStatus().enabled() ? "on" : "off",
                TalentEditorMod.TRIGGERS.traceStatus().size(),
                TalentEditorMod.TRIGGERS.traceStatus().capacity(),
                TalentEditorMod.TRIGGERS.traceStatus().overwritten()
        )), false);
        return snapshot.talents().size();
    }

    /**
     * Reports client resource coverage for the active snapshot in three parts. A header is built
     * from the requirement catalog, then one block is printed per client report, then textures are
     * compared across clients. Returns the number of reports; with no reports it prints a notice,
     * returns 0 and skips the hash comparison.
     */
    private static int resources(CommandSourceStack source) {
        RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
        ClientResourceRequirementCatalog.Result catalog = ClientResourceRequirementCatalog.from(snapshot);
        List<ClientResourceStatusTracker.Report> reports = TalentEditorMod.CLIENT_RESOURCES.snapshot();
        source.m_288197_(() -> Component.m_237113_(String.format(
                Locale.ROOT,
                "Client resources revision=%d hash=%s total=%d textures=%d sounds=%d truncated=%s clients=%d",
                snapshot.revision(),
                shortHash(snapshot.contentHash()),
                catalog.requirements().size(),
                catalog.textureCount(),
                catalog.soundCount(),
                catalog.truncated(),
                reports.size()
        )), false);
        if (reports.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No online client resource reports."), false);
            return 0;
        }
        for (ClientResourceStatusTracker.Report report : reports) {
            // A report is stale when its revision or content hash differs from the active
            // snapshot; its state is then printed as stale instead of its own state name.
            boolean stale = report.revision() != snapshot.revision()
                    || !report.contentHash().equals(snapshot.contentHash());
            source.m_288197_(() -> Component.m_237113_(String.format(
                    Locale.ROOT,
                    "- %s state=%s available=%d/%d missing=%d unexpected=%d hashed=%d%s",
                    report.playerName(),
                    stale ? "stale" : report.state().name().toLowerCase(Locale.ROOT),
                    report.available(),
                    report.required(),
                    report.missing(),
                    report.unexpected(),
                    report.hashed(),
                    report.catalogTruncated() ? " catalog-truncated" : ""
            )), false);
            // At most 8 missing entries are listed per report. With 11, eight lines are printed
            // and a ninth reads "and 3 retained missing entries".
            report.missingEntries().stream().limit(8).forEach(missing -> source.m_288197_(() -> Component.m_237113_(
                    "    missing " + missing.kind().name().toLowerCase(Locale.ROOT)
                            + " " + missing.id()), false));
            if (report.missingEntries().size() > 8) {
                source.m_288197_(() -> Component.m_237113_(
                        "    ... and " + (report.missingEntries().size() - 8)
                                + " retained missing entries"), false);
            }
        }
        // For each texture requirement, this collects the distinct non-empty SHA-256 values that
        // non-stale clients report as available. More than one distinct value means clients hold
        // differing content for the same texture id.
        int hashMismatches = 0;
        for (ClientResourceRequirement requirement : catalog.requirements()) {
            if (requirement.kind() != ClientResourceRequirement.Kind.TEXTURE) {
                continue;
            }
            // A TreeSet both removes duplicate hashes and sorts them, so the printed variants list
            // comes out in a stable order.
            SortedSet<String> hashes = new TreeSet<>();
            reports.stream()
                    .filter(report -> report.revision() == snapshot.revision()
                            && report.contentHash().equals(snapshot.contentHash()))
                    .flatMap(report -> report.statuses().stream())
                    .filter(status -> status.requirement().equals(requirement)
                            && status.available()
                            && !status.sha256().isEmpty())
                    .map(ClientResourceStatus::sha256)
                    .forEach(hashes::add);
            // Through short-circuit evaluation, the counter is incremented only when there are two
            // or more variants. It keeps counting past 20 while lines stop printing: with 25
            // mismatching textures, 20 lines appear and the summary reads 25 (showing first 20).
            if (hashes.size() <= 1 || ++hashMismatches > 20) {
                continue;
            }
            String variants = hashes.stream()
                    .map(TalentEditorCommands::shortHash)
                    .collect(Collectors.joining(","));
            String line = "    texture hash mismatch " + requirement.id() + " variants=" + variants;
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        int finalHashMismatches = hashMismatches;
        source.m_288197_(() -> Component.m_237113_(
                "Texture hash mismatches across current client reports=" + finalHashMismatches
                        + (finalHashMismatches > 20 ? " (showing first 20)" : "")), false);
        return reports.size();
    }

    private static int configuredItems(CommandSourceStack source, String query) {
        // The query is stripped and lower-cased, and a blank query matches every item. Otherwise
        // an item matches when the query is a substring of its lower-cased id or fallback name.
        // Matches are sorted by id string and at most MAX_CATALOG_RESULTS are printed, while the
        // summary and the return value carry the full count.
        String normalized = query.strip().toLowerCase(Locale.ROOT);
        List<ConfiguredItemDefinition> matches =
                TalentEditorMod.SNAPSHOTS.active().configuredItems().values().stream()
                        .filter(item -> normalized.isBlank()
                                || item.id().toString().toLowerCase(Locale.ROOT).contains(normalized)
                                || item.name().fallbackText().toLowerCase(Locale.ROOT).contains(normalized))
                        .sorted(Comparator.comparing(item -> item.id().toString()))
                        .toList();
        // An item shows as active only when it is both enabled and available; otherwise it shows
        // as inactive.
        matches.stream().limit(MAX_CATALOG_RESULTS).forEach(item -> source.m_288197_(() -> Component.m_237113_(
                String.format(Locale.ROOT,
                        "[%s] %s — %s model=%d glint=%s attributes=%d use=%s loot=%d",
                        item.enabled() && item.available() ? "active" : "inactive",
                        item.id(),
                        item.name().fallbackText(),
                        item.customModelData(),
                        item.glint(),
                        item.attributeModifiers().size(),
                        item.use().enabled(),
                        item.loot().size()
                )), false));
        source.m_288197_(() -> Component.m_237113_(
                "Matched " + matches.size() + " configured item(s); showing at most " + MAX_CATALOG_RESULTS), false);
        return matches.size();
    }

    /**
     * Rejects unknown or inactive items before touching any player, then gives count items to each
     * target in chunks of at most 64. For count 130, each player receives stacks of 64, 64 and 2.
     */
    private static int giveConfiguredItem(
            CommandSourceStack source,
            Collection<ServerPlayer> players,
            ResourceLocation itemId,
            int count
    ) {
        ConfiguredItemDefinition definition =
                TalentEditorMod.SNAPSHOTS.active().configuredItems().get(itemId);
        if (definition == null) {
            source.m_81352_(Component.m_237110_("command.talent_editor.unknown_configured_item", itemId));
            return 0;
        }
        if (!definition.enabled() || !definition.available()) {
            source.m_81352_(Component.m_237110_("command.talent_editor.unavailable_configured_item", itemId));
            return 0;
        }
        for (ServerPlayer player : players) {
            // remaining is reset for each player, so every target receives the full count rather
            // than a share of it.
            int remaining = count;
            // Loops until the requested count is used up; each pass creates a fresh stack from the
            // definition with that pass's chunk size.
            while (remaining > 0) {
                int stackCount = Math.min(64, remaining);
                ItemStack stack = ConfiguredItem.create(definition, stackCount);
                // The size is captured before the stack goes into the inventory, because
                // afterwards the stack holds only what did not fit, as the drop check relies on.
                // Subtracting the original size counts both inserted and dropped items.
                int created = stack.m_41613_();
                player.m_150109_().m_36054_(stack);
                // Whatever did not fit into the inventory is dropped at the player
                if (!stack.m_41619_()) {
                    player.m_36176_(stack, false);
                }
                remaining -= created;
            }
        }
        // Feedback reports the count given to each player, not the total across all targets.
        source.m_288197_(() -> Component.m_237110_(
                "command.talent_editor.configured_item_given", count, itemId.toString(), players.size()), true);
        return players.size();
    }

    /**
     * Reports whether tracing is on, how many entries the buffer retains against its capacity, and
     * how many it has overwritten; returns the retained count.
     */
    private static int traceStatus(CommandSourceStack source) {
        TriggerTraceBuffer.Snapshot status = TalentEditorMod.TRIGGERS.traceStatus();
        source.m_288197_(() -> Component.m_237113_(String.format(
                Locale.ROOT,
                "Trigger trace %s; retained=%d/%d overwritten=%d",
                status.enabled() ? "enabled" : "disabled",
                status.size(),
                status.capacity(),
                status.overwritten()
        )), false);
        return status.size();
    }

    /**
     * Toggles trace recording in the trigger service. Entries already retained stay in the buffer;
     * only the clear subcommand empties it.
     */
    private static int setTrace(CommandSourceStack source, boolean enabled) {
        TalentEditorMod.TRIGGERS.setTraceEnabled(enabled);
        source.m_288197_(() -> Component.m_237113_(
                "Trigger trace " + (enabled ? "enabled" : "disabled") + "."), true);
        return 1;
    }

    private static int clearTrace(CommandSourceStack source) {
        TalentEditorMod.TRIGGERS.clearTrace();
        source.m_288197_(() -> Component.m_237113_("Trigger trace cleared."), true);
        return 1;
    }

    /**
     * Prints up to maximum recent entries from the trigger service, one line each, and returns how
     * many were printed.
     */
    private static int showTrace(CommandSourceStack source, int maximum) {
        List<TriggerTraceEntry> entries = TalentEditorMod.TRIGGERS.recentTrace(maximum);
        // An empty trace prints a single notice line and returns 0.
        if (entries.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Trigger trace contains no entries."), false);
            return 0;
        }
        for (TriggerTraceEntry entry : entries) {
            // Each step reads like p2:name=ok. The first letter is p for the primary branch and f
            // for any other branch, followed by the action index, the action type's m_135815_
            // value, and ok or fail for whether it applied. Only the first 8 results are
            // formatted.
            String steps = entry.actionResults().stream()
                    .limit(8)
                    .map(result -> (result.branch() == TriggerTraceEntry.Branch.PRIMARY ? "p" : "f")
                            + result.index()
                            + ":" + result.type().m_135815_()
                            + "=" + (result.applied() ? "ok" : "fail"))
                    .collect(Collectors.joining(","));
            // Counts attempted actions that were not shown. With 12 attempted and 10 recorded
            // results, 8 are shown and ...+4 is appended; with 3 attempted and no results, steps
            // becomes ...+3 alone. Math.max keeps the value at zero when fewer actions were
            // attempted than shown.
            int omitted = Math.max(0, entry.attemptedActions() - Math.min(8, entry.actionResults().size()));
            if (omitted > 0) {
                steps = steps + (steps.isEmpty() ? "" : ",") + "...+" + omitted;
            }
            // A dash is printed when there is nothing to show, so the steps column is never empty.
            String displayedSteps = steps.isEmpty() ? "-" : steps;
            source.m_288197_(() -> Component.m_237113_(String.format(
                    Locale.ROOT,
                    "#%d tick=%d player=%s event=%s talent=%s#%s result=%s chance=%.6f actions=%d/%d steps=%s",
                    entry.sequence(),
                    entry.playerTick(),
                    entry.playerName(),
                    entry.event(),
                    entry.talent(),
                    entry.trigger(),
                    entry.outcome().name().toLowerCase(Locale.ROOT),
                    entry.effectiveChance(),
                    entry.appliedActions(),
                    entry.attemptedActions(),
                    displayedSteps
            )), false);
        }
        return entries.size();
    }

    /**
     * Lists issues from the last validation report, capped at MAX_ISSUES with a count of the rest.
     * The return value is the report's errorCount, not the number of issues, so it can be 0 even
     * while issue lines are printed.
     */
    private static int validate(CommandSourceStack source) {
        List<ValidationIssue> issues = TalentEditorMod.SNAPSHOTS.lastReport().issues();
        if (issues.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Talent definitions are valid."), false);
            return 0;
        }
        issues.stream().limit(MAX_ISSUES).forEach(issue -> source.m_288197_(() -> Component.m_237113_(
                issue.severity() + " " + issue.code() + " " + issue.source() + " "
                        + issue.path() + ": " + issue.message()), false));
        if (issues.size() > MAX_ISSUES) {
            source.m_288197_(() -> Component.m_237113_("... " + (issues.size() - MAX_ISSUES) + " more issue(s)"), false);
        }
        return (int) TalentEditorMod.SNAPSHOTS.lastReport().errorCount();
    }

    private static int attributes(CommandSourceStack source, String query) {
        // Uses the command source's m_81373_ entity as the capture target when it is a
        // LivingEntity, and null otherwise, and hands that to AttributeCatalog.capture.
        LivingEntity target = source.m_81373_() instanceof LivingEntity living ? living : null;
        // Unlike the items list, this query is lower-cased but not stripped, so leading or
        // trailing spaces take part in the substring match. A whitespace-only query still matches
        // everything through isBlank. Results keep the order capture returns.
        String normalized = query.toLowerCase(Locale.ROOT);
        List<AttributeDescriptor> matches = AttributeCatalog.capture(target).stream()
                .filter(attribute -> normalized.isBlank()
                        || attribute.id().toString().toLowerCase(Locale.ROOT).contains(normalized)
                        || attribute.descriptionId().toLowerCase(Locale.ROOT).contains(normalized))
                .toList();
        matches.stream().limit(MAX_CATALOG_RESULTS).forEach(attribute -> source.m_288197_(
                () -> Component.m_237113_(formatAttribute(attribute)), false));
        source.m_288197_(() -> Component.m_237113_(
                "Matched " + matches.size() + " attribute(s); showing at most " + MAX_CATALOG_RESULTS), false);
        return matches.size();
    }

    /**
     * Builds one text line per attribute. The range segment is added only when minValue is
     * non-null, and maxValue is then printed as given.
     */
    private static String formatAttribute(AttributeDescriptor descriptor) {
        String bounds = descriptor.minValue() == null
                ? ""
                : " range=" + descriptor.minValue() + ".." + descriptor.maxValue();
        return descriptor.id()
                + " default=" + descriptor.defaultValue()
                + bounds
                + " sync=" + descriptor.clientSyncable()
                + " attached=" + descriptor.attachedToTarget()
                + " description=" + descriptor.descriptionId();
    }

    /**
     * Returns the first 12 characters of a hash for display, or the whole string when it has 12 or
     * fewer.
     */
    private static String shortHash(String hash) {
        return hash.length() <= 12 ? hash : hash.substring(0, 12);
    }
}

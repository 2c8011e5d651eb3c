/*
 * Hooks Forge game events to keep each player's talent capability attached, carried across
 * respawns, and mirrored to clients. Attachment gives every Player a fresh provider; cloning
 * copies the old body's data into the new one and, after a death, applies the DEATH counter reset.
 * Login, respawn, dimension change and datapack sync all run the shared refreshAndSync step, which
 * recomputes attributes before sending state, and login and sync also push requirement and catalog
 * data. Per-tick work is throttled by modulo checks, and logout clears the player from the runtime
 * stores that keep per-player entries.
 */
package com.belmeza.talenteditor.player;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.CounterResetTrigger;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.PlayerTalentStateFactory;
import com.belmeza.talenteditor.runtime.PlayerMotionTracker;
import com.belmeza.talenteditor.runtime.TalentAttributeRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "talent_editor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TalentPlayerEvents {
    /**
     * Key under which the provider is registered on each player; it must not collide with another
     * key attached to the same entity.
     */
    private static final ResourceLocation CAPABILITY_ID = new ResourceLocation("talent_editor", "player_talents");

    private TalentPlayerEvents() {
        // Private constructor for utility class to prevent instantiation.
    }

    @SubscribeEvent
    public static void attachCapabilities(AttachCapabilitiesEvent<net.minecraft.world.entity.Entity> event) {
        // This method attaches the PlayerTalentProvider capability to players.
        if (!(event.getObject() instanceof Player)) return;
        // A new provider per player, so no talent data object is shared between entities.
        PlayerTalentProvider provider = new PlayerTalentProvider();
        event.addCapability(CAPABILITY_ID, provider);
        // Links the provider's invalidate to the entity's capability invalidation, so the provider
        // is invalidated whenever the entity's capabilities are.
        event.addListener(provider::invalidate);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // This method handles cloning of player data when a player respawns or dies.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The old entity's capabilities are revived so its data can be read, and the finally block
        // invalidates them again on every exit path, including the early return below.
        event.getOriginal().reviveCaps();
        try {
            PlayerTalentData original = event.getOriginal().getCapability(TalentCapabilities.PLAYER_TALENTS).resolve().orElse(null);
            PlayerTalentData copy = player.getCapability(TalentCapabilities.PLAYER_TALENTS).resolve().orElse(null);
            // If either side lacks data, the copy is skipped and an error is logged, leaving the
            // new player with whatever its fresh provider holds.
            if (original == null || copy == null) {
                TalentEditorMod.LOGGER.error(
                        "Player talent capability unavailable during clone for {} (death={})",
                        player.m_36316_().getName(),
                        event.isWasDeath()
                );
                return;
            }
            copy.copyFrom(original);
            // The death reset runs on the new player only after its data has been copied over from
            // the old one.
            if (event.isWasDeath()) {
                TalentEditorMod.COUNTERS.resetForTrigger(player, CounterResetTrigger.DEATH);
            }
        } finally {
            event.getOriginal().invalidateCaps();
        }
    }

    @SubscribeEvent
    public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // This method handles synchronization of player state when they log in.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The LOGIN reset comes before refreshAndSync so the state sent to the client already
        // reflects it.
        TalentEditorMod.COUNTERS.resetForTrigger(player, CounterResetTrigger.LOGIN);
        refreshAndSync(player);
        EditorNetwork.sendResourceRequirements(player);
        EditorNetwork.sendConfiguredItemCatalog(player);
        EditorNetwork.sendSettings(player);
    }

    @SubscribeEvent
    public static void playerRespawned(PlayerEvent.PlayerRespawnEvent event) {
        // This method handles synchronization of player state when they respawn.
        if (event.getEntity() instanceof ServerPlayer player) {
            refreshAndSync(player);
        }
    }

    @SubscribeEvent
    public static void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // This method handles synchronization of player state when they change dimensions.
        if (event.getEntity() instanceof ServerPlayer player) {
            refreshAndSync(player);
        }
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target) {
            // When viewer begins tracking another server player, target's visual state is sent to
            // that viewer alone, so it does not wait for the periodic broadcast below.
            com.belmeza.talenteditor.network.EditorNetwork.sendPlayerVisualState(target, viewer);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // This method is called every tick for each player.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Attribute refresh runs only when f_19797_ is a multiple of 10, e.g. at 0, 10 and 20,
        // rather than on every tick.
        if (player.f_19797_ % 10 == 0) {
            TalentAttributeRuntime.refreshDynamic(player);
        }
        // Every 20 steps the visual state is re-sent, but only when an active source has a render
        // action, so players without one cause no periodic packets.
        if (player.f_19797_ % 20 == 0
                && PlayerTalentStateFactory.hasRenderAction(
                        TalentEditorMod.SNAPSHOTS.active(),
                        PlayerTalents.activeSources(player))) {
            EditorNetwork.sendPlayerVisualState(player);
        }
        // Automatic synthesis uses the same 20-step schedule and is skipped entirely when the
        // setting is off; 64 is passed as given.
        if (player.f_19797_ % 20 == 0
                && TalentEditorMod.SETTINGS.automaticSynthesis()) {
            TalentEditorMod.SYNTHESES.synthesizeReady(player, 64);
        }
    }

    @SubscribeEvent
    public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // This method handles cleanup of player state when they log out.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Each call drops this player from a separate runtime store, so a later login starts from
        // new entries in those stores.
        TalentAttributeRuntime.removeTracked(player);
        TalentEditorMod.DRAWS.removeSession(player);
        TalentEditorMod.COUNTERS.removePlayer(player);
        TalentEditorMod.CLIENT_RESOURCES.remove(player.m_20148_());
        TalentEditorMod.SUBMISSIONS.remove(player);
        com.belmeza.talenteditor.runtime.PlayerMotionTracker.remove(player);
    }

    @SubscribeEvent
    public static void dataPackSync(OnDatapackSyncEvent event) {
        // This method handles synchronization of data packs to players.
        if (event.getPlayer() != null) {
            refreshAndSync(event.getPlayer());
            EditorNetwork.sendResourceRequirements(event.getPlayer());
            EditorNetwork.sendConfiguredItemCatalog(event.getPlayer());
        } else {
            event.getPlayerList().m_11314_().forEach(player -> {
                refreshAndSync(player);
                EditorNetwork.sendResourceRequirements(player);
                EditorNetwork.sendConfiguredItemCatalog(player);
            });
        }
    }

    /**
     * Attributes are refreshed before the state packet is built, so the sent state matches the
     * recomputed values; the false argument is passed as given.
     */
    private static void refreshAndSync(ServerPlayer player) {
        // This method refreshes the player's attributes and synchronizes their state.
        TalentAttributeRuntime.refresh(player);
        EditorNetwork.sendPlayerState(player, false);
    }
}

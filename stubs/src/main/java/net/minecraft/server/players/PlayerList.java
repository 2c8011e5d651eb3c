// Stand-in for Minecraft's PlayerList: the players logged in to the server, with their log in, log out, respawn and saved data.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    /**
     * placeNewPlayer, once the player's client has joined: its saved data is loaded, it enters the list and its level,
     * its client gets the data packs' data (Forge's OnDatapackSyncEvent for the player), then Forge's
     * PlayerLoggedInEvent. (The game sends the data just before listing the player; the stand-in's connection only
     * reaches listed players.)
     */
    public void m_11261_(ServerPlayer player) {
        playerIo.m_78435_(player);
        addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: Forge's PlayerLoggedOutEvent, the player's data saved, then it leaves the list and its level. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerIo.m_78433_(player);
        removePlayer(player);
    }

    /**
     * respawn: the player leaves its level (its capabilities invalidated, as Forge does for a removed entity) and a
     * new player of the same profile takes its place, restored from it (Forge's PlayerEvent.Clone: a death unless
     * keepEverything, as when coming back from the End), then Forge's PlayerRespawnEvent. Returns the new player.
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        removePlayer(player);
        player.invalidateCaps();
        ServerPlayer respawned = new ServerPlayer(server, server.m_129783_(), player.m_36316_());
        respawned.permissionLevel = player.permissionLevel;
        respawned.m_9015_(player, keepEverything);
        addPlayer(respawned);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
        return respawned;
    }

    /** Adds a logged-in player to the list and to its level (stand-in plumbing; the game's placeNewPlayer, without events). */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.m_9236_().m_7967_(player);
    }

    /** Takes a logged-out (or replaced) player off the list and out of its level (the game's remove, without events). */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        player.m_146870_();
    }

    /** getPlayer (null when no such player is logged in). */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayerCount. */
    public int m_11309_() {
        return players.size();
    }

    /** After a data reload, as the game's reloadResources: Forge's OnDatapackSyncEvent for every player. */
    public void reloadResources() {
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null));
    }
}

// Stand-in for Minecraft's PlayerList: the players logged in to the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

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

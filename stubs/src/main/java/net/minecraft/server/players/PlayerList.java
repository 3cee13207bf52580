// Stand-in for Minecraft's PlayerList: the players on the server and the view distance.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** Joins a player: adds it to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().m_7967_(player);
    }

    public int m_11312_() {
        return viewDistance;
    }

    public void m_11217_(int distance) {
        this.viewDistance = distance;
    }
}

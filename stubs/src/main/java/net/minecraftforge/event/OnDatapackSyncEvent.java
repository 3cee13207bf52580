// Stand-in for Forge's OnDatapackSyncEvent: datapack data is being sent to one player (on join) or all (on reload).
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The joining player, or null when every player is being synced. */
    public ServerPlayer getPlayer() {
        return player;
    }
}

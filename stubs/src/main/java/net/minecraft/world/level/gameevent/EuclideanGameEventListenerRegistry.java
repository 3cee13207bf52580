// Stand-in for Minecraft's EuclideanGameEventListenerRegistry: a level's game event listeners.
package net.minecraft.world.level.gameevent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class EuclideanGameEventListenerRegistry {
    private final ServerLevel f_244607_;
    private final List<GameEventListener> listeners = new ArrayList<>();

    public EuclideanGameEventListenerRegistry(ServerLevel level) {
        this.f_244607_ = level;
    }

    public void register(GameEventListener listener) {
        listeners.add(listener);
    }

    public void unregister(GameEventListener listener) {
        listeners.remove(listener);
    }

    /** Hands the event to every listener; returns how many reacted. */
    public int dispatch(GameEvent event, Vec3 pos) {
        int reacted = 0;
        // Every listener gets the event at any distance; the game skips listeners whose radius
        // misses the position.
        for (GameEventListener listener : List.copyOf(listeners)) {
            if (listener.handleGameEvent(f_244607_, event, pos)) {
                reacted++;
            }
        }
        return reacted;
    }
}

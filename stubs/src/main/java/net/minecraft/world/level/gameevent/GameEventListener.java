// Stand-in for Minecraft's GameEventListener: something that reacts to game events in its level.
package net.minecraft.world.level.gameevent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public interface GameEventListener {
    /** Returns whether the listener reacted to the event emitted at pos. */
    boolean handleGameEvent(ServerLevel level, GameEvent event, Vec3 pos);
}

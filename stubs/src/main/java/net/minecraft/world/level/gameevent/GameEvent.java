// Stand-in for net.minecraft.world.level.gameevent.GameEvent: scaffold, members added as the mod uses them.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}

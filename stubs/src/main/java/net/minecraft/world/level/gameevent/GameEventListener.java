// Stand-in for net.minecraft.world.level.gameevent.GameEventListener: scaffold, members added as the mod uses them.
package net.minecraft.world.level.gameevent;

public class GameEventListener {
}

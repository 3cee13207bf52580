// Stand-in for net.minecraft.world.level.gameevent.EuclideanGameEventListenerRegistry: scaffold, members added as the mod uses them.
package net.minecraft.world.level.gameevent;

public class EuclideanGameEventListenerRegistry {
}

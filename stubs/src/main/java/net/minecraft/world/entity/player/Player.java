// Stand-in for net.minecraft.world.entity.player.Player: scaffold, members added as the mod uses them.
package net.minecraft.world.entity.player;

public class Player {
}

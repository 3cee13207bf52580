// Stand-in for net.minecraft.world.entity.player.Inventory: scaffold, members added as the mod uses them.
package net.minecraft.world.entity.player;

public class Inventory {
}

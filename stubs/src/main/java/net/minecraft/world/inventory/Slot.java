// Stand-in for net.minecraft.world.inventory.Slot: scaffold, members added as the mod uses them.
package net.minecraft.world.inventory;

public class Slot {
}

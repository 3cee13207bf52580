// Stand-in for net.minecraft.world.InteractionHand: scaffold, members added as the mod uses them.
package net.minecraft.world;

public class InteractionHand {
}

// Stand-in for net.minecraft.world.level.block.ButtonBlock: scaffold, members added as the mod uses them.
package net.minecraft.world.level.block;

public class ButtonBlock {
}

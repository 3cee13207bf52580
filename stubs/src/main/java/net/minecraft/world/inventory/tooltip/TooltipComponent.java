// Stand-in for net.minecraft.world.inventory.tooltip.TooltipComponent: scaffold, members added as the mod uses them.
package net.minecraft.world.inventory.tooltip;

public class TooltipComponent {
}

// Stand-in for Minecraft's TooltipComponent: a non-text element of a tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}

// Stand-in for Minecraft's TooltipFlag: whether a tooltip is the normal or the advanced one.
package net.minecraft.world.item;

/**
 * This has no methods, unlike Minecraft's, which has isAdvanced.
 */
public interface TooltipFlag {
}

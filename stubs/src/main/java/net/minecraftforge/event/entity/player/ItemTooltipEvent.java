// Stand-in for net.minecraftforge.event.entity.player.ItemTooltipEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent {
}

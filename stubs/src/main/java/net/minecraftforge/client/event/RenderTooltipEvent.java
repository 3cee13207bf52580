// Stand-in for net.minecraftforge.client.event.RenderTooltipEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.client.event;

public class RenderTooltipEvent {
}

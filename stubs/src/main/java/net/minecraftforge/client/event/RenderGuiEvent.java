// Stand-in for net.minecraftforge.client.event.RenderGuiEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.client.event;

public class RenderGuiEvent {
}

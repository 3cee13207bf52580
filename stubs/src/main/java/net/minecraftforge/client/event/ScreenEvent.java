// Stand-in for net.minecraftforge.client.event.ScreenEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.client.event;

public class ScreenEvent {
}

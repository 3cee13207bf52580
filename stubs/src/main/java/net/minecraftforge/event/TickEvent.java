// Stand-in for net.minecraftforge.event.TickEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event;

public class TickEvent {
}

// Stand-in for net.minecraftforge.event.AddReloadListenerEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event;

public class AddReloadListenerEvent {
}

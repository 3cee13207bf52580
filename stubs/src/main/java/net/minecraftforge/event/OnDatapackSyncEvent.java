// Stand-in for net.minecraftforge.event.OnDatapackSyncEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event;

public class OnDatapackSyncEvent {
}

// Stand-in for net.minecraftforge.client.event.ClientPlayerNetworkEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
}

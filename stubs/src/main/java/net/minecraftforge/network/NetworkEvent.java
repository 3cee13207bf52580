// Stand-in for net.minecraftforge.network.NetworkEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.network;

public class NetworkEvent {
}

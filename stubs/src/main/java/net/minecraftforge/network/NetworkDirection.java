// Stand-in for net.minecraftforge.network.NetworkDirection: scaffold, members added as the mod uses them.
package net.minecraftforge.network;

public class NetworkDirection {
}

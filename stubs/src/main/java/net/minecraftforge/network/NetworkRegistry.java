// Stand-in for net.minecraftforge.network.NetworkRegistry: scaffold, members added as the mod uses them.
package net.minecraftforge.network;

public class NetworkRegistry {
}

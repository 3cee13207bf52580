// Stand-in for net.minecraftforge.network.NetworkHooks: scaffold, members added as the mod uses them.
package net.minecraftforge.network;

public class NetworkHooks {
}

// Stand-in for net.minecraftforge.network.simple.SimpleChannel: scaffold, members added as the mod uses them.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}

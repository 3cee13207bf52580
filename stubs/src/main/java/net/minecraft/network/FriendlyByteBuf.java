// Stand-in for net.minecraft.network.FriendlyByteBuf: scaffold, members added as the mod uses them.
package net.minecraft.network;

public class FriendlyByteBuf {
}

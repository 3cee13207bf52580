// Stand-in for net.minecraft.client.player.LocalPlayer: scaffold, members added as the mod uses them.
package net.minecraft.client.player;

public class LocalPlayer {
}

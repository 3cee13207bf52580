// Stand-in for net.minecraft.client.Minecraft: scaffold, members added as the mod uses them.
package net.minecraft.client;

public class Minecraft {
}

// Stand-in for net.minecraft.client.KeyMapping: scaffold, members added as the mod uses them.
package net.minecraft.client;

public class KeyMapping {
}

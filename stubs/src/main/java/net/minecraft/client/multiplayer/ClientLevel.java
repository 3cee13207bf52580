// Stand-in for net.minecraft.client.multiplayer.ClientLevel: scaffold, members added as the mod uses them.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}

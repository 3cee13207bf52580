// Stand-in for net.minecraftforge.client.ForgeHooksClient: scaffold, members added as the mod uses them.
package net.minecraftforge.client;

public class ForgeHooksClient {
}

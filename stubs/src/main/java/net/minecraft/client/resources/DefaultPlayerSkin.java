// Stand-in for net.minecraft.client.resources.DefaultPlayerSkin: scaffold, members added as the mod uses them.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}

// Stand-in for net.minecraft.server.packs.resources.Resource: scaffold, members added as the mod uses them.
package net.minecraft.server.packs.resources;

public class Resource {
}

// Stand-in for net.minecraft.client.renderer.RenderType: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer;

public class RenderType {
}

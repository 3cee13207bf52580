// Stand-in for net.minecraft.client.renderer.RenderStateShard: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer;

public class RenderStateShard {
}

// Stand-in for net.minecraft.client.renderer.MultiBufferSource: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer;

public class MultiBufferSource {
}

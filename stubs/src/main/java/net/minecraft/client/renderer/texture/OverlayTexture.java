// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}

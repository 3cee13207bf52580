// Stand-in for net.minecraft.client.renderer.texture.SimpleTexture: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer.texture;

public class SimpleTexture {
}

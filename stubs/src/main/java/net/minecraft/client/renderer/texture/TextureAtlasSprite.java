// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}

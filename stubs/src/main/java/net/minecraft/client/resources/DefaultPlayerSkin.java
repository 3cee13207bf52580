// Stand-in for Minecraft's DefaultPlayerSkin: the default player skin texture.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation DEFAULT = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    public static ResourceLocation m_118626_() {
        return DEFAULT;
    }
}

// Stand-in for Minecraft's TextureManager: registers textures by id and loads them from the client's resources.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
        textures.put(id, texture);
        try {
            texture.load(Minecraft.m_91087_().m_91098_());
            RenderSystem.record("texture " + id + " loaded: " + texture);
        } catch (IOException e) {
            // The failed texture stays registered; Minecraft swaps in its missing-texture
            // placeholder.
            RenderSystem.record("texture " + id + " failed to load: " + e);
        }
    }
}

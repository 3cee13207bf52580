// Stand-in for Minecraft's GameRenderer: the main camera and the built-in shaders the mod selects.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.Camera;

public class GameRenderer {
    /**
     * Fixed placeholder instances, never compiled; Minecraft returns the shaders it loads from
     * resource packs.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
    private static final ShaderInstance POSITION_COLOR_TEX_LIGHTMAP =
            new ShaderInstance("position_color_tex_lightmap", DefaultVertexFormat.f_85820_);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", new VertexFormat("position_tex"));
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return mainCamera;
    }

    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    public static ShaderInstance m_172835_() {
        return POSITION_COLOR_TEX_LIGHTMAP;
    }

    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }
}

// Stand-in for Minecraft's Tesselator: one shared builder; ending it records the shape with the current shader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();

    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    public BufferBuilder m_85915_() {
        return builder;
    }

    public void m_85914_() {
        builder.end("draw shader=" + RenderSystem.getShader());
    }
}

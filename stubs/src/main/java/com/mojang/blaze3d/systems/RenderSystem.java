// Stand-in for Minecraft's RenderSystem: keeps the shader and shader colour and the log of what was drawn; no GPU.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    /** Everything drawn so far, one line per draw, in order: what a stand-in client run prints. */
    public static final List<String> RECORDED = new ArrayList<>();
    private static final float[] shaderColor = {1.0f, 1.0f, 1.0f, 1.0f};
    private static ShaderInstance shader;

    private RenderSystem() {}

    public static void record(String line) {
        RECORDED.add(line);
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor.clone();
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    // Blend, depth and cull state only matter to a GPU: these do nothing here.
    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthMask(boolean write) {}

    public static void enableCull() {}

    public static void disableCull() {}
}

// Stand-in for Minecraft's GuiGraphics: records the text, fills, outlines, blits and tooltips drawn, at their posed positions.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() {
        return pose;
    }

    public int m_280182_() {
        return Minecraft.m_91087_().m_91268_().m_85445_();
    }

    public int m_280206_() {
        return Minecraft.m_91087_().m_91268_().m_85446_();
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawText(font.m_92852_(text), text.getString(), x, y, color, shadow);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawText(font.m_92895_(text), text, x, y, color, shadow);
    }

    private int drawText(int width, String text, int x, int y, int color, boolean shadow) {
        RenderSystem.record(String.format(Locale.ROOT, "text \"%s\" at %s colour #%08X%s",
                text, at(x, y), color, shadow ? " shadow" : ""));
        return x + width + (shadow ? 1 : 0);
    }

    /**
     * Records the corners as passed; Minecraft's fill reorders them before drawing.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        RenderSystem.record(String.format(Locale.ROOT, "fill %s to %s colour #%08X", at(x1, y1), at(x2, y2), color));
    }

    /**
     * One recorded line, where Minecraft draws four one-pixel fills for the edges.
     */
    public void m_280637_(int x, int y, int width, int height, int color) {
        RenderSystem.record(String.format(Locale.ROOT, "outline %s size %dx%d colour #%08X",
                at(x, y), width, height, color));
    }

    public void m_280159_(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
        RenderSystem.record(String.format(Locale.ROOT, "blit sprite %s at %s size %dx%d%s",
                sprite, at(x, y), width, height, tint()));
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        RenderSystem.record(String.format(Locale.ROOT, "blit %s at %s uv %.1f,%.1f size %dx%d of %dx%d%s",
                texture, at(x, y), u, v, width, height, textureWidth, textureHeight, tint()));
    }

    /**
     * Recorded at the mouse point itself; Minecraft offsets the tooltip from the cursor and keeps
     * it on screen.
     */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        RenderSystem.record("tooltip at " + at(mouseX, mouseY) + ": "
                + lines.stream().map(Component::getString).collect(Collectors.joining(" | ")));
    }

    private String at(int x, int y) {
        Vector3f p = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0f));
        return Math.round(p.x()) + "," + Math.round(p.y());
    }

    private static String tint() {
        float[] c = RenderSystem.getShaderColor();
        return c[0] == 1.0f && c[1] == 1.0f && c[2] == 1.0f && c[3] == 1.0f ? ""
                : String.format(Locale.ROOT, " tint %.2f,%.2f,%.2f,%.2f", c[0], c[1], c[2], c[3]);
    }
}

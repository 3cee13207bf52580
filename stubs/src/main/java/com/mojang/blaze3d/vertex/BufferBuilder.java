// Stand-in for Minecraft's BufferBuilder: keeps the vertices written to it so a run can print what was drawn.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BufferBuilder implements VertexConsumer {
    private static final int SHOWN = 16;
    private final List<float[]> vertices = new ArrayList<>();
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private VertexFormat format = DefaultVertexFormat.f_85815_;
    private float[] current;
    private int[] defaultColor;

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        vertices.clear();
        current = null;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        int[] c = defaultColor != null ? defaultColor : new int[] {255, 255, 255, 255};
        current = new float[] {(float) x, (float) y, (float) z, c[0], c[1], c[2], c[3], 0, 0, 0};
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        if (current != null) {
            current[3] = r;
            current[4] = g;
            current[5] = b;
            current[6] = a;
        }
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        if (current != null) {
            current[7] = u;
            current[8] = v;
        }
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        // Overlay coordinates are dropped in this stub, while Minecraft's BufferBuilder writes
        // them into the vertex.
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        if (current != null) {
            current[9] = u | v << 16;
        }
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        // The normal is ignored here, unlike Minecraft's BufferBuilder, which stores it in each
        // vertex whose format has a normal element.
        return this;
    }

    @Override
    public void m_5752_() {
        if (current != null) {
            vertices.add(current);
            current = null;
        }
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        defaultColor = new int[] {r, g, b, a};
    }

    @Override
    public void m_141991_() {
        defaultColor = null;
    }

    /** Records the buffered vertices under the given label and starts over; nothing drawn records nothing. */
    public void end(String label) {
        if (!vertices.isEmpty()) {
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%s %s %s: %d vertices",
                    label, mode.name().toLowerCase(Locale.ROOT), format, vertices.size()));
            for (int i = 0; i < Math.min(SHOWN, vertices.size()); i++) {
                float[] v = vertices.get(i);
                int argb = (int) v[6] << 24 | (int) v[3] << 16 | (int) v[4] << 8 | (int) v[5];
                line.append(String.format(Locale.ROOT, " (%.2f,%.2f,%.2f #%08X", v[0], v[1], v[2], argb));
                line.append(v[7] != 0 || v[8] != 0 ? String.format(Locale.ROOT, " uv %.2f,%.2f)", v[7], v[8]) : ")");
            }
            if (vertices.size() > SHOWN) {
                line.append(" ... ").append(vertices.size() - SHOWN).append(" more");
            }
            RenderSystem.record(line.toString());
        }
        vertices.clear();
        current = null;
    }
}

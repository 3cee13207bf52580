// Stand-in for Minecraft's shader Uniform: a named value holder that keeps what the mod sets.
package com.mojang.blaze3d.shaders;

import java.util.Arrays;
import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private float[] values = new float[0];

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float x) {
        values = new float[] {x};
    }

    public void m_142617_(int x) {
        values = new float[] {x};
    }

    public void m_5805_(float x, float y, float z, float w) {
        values = new float[] {x, y, z, w};
    }

    public void m_5679_(Matrix4f matrix) {
        values = matrix.get(new float[16]);
    }

    @Override
    public String toString() {
        return name + "=" + Arrays.toString(values);
    }
}

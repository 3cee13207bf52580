// Stand-in for Minecraft's VertexFormat: a named vertex layout and the primitive modes, nothing uploaded.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    /**
     * Holds only a name. Minecraft's VertexFormat also lists vertex elements.
     */
    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        QUADS, TRIANGLE_FAN, TRIANGLE_STRIP
    }
}

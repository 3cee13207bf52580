// Stand-in for Minecraft's DefaultVertexFormat: the named vertex layouts the mod draws with.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    public static final VertexFormat f_85820_ = new VertexFormat("position_color_tex_lightmap");
}

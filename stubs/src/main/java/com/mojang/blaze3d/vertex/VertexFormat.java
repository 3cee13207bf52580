// Stand-in for com.mojang.blaze3d.vertex.VertexFormat: scaffold, members added as the mod uses them.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}

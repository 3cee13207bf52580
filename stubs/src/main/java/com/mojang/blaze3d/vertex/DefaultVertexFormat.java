// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat: scaffold, members added as the mod uses them.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}

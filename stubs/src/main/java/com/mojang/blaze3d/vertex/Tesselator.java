// Stand-in for com.mojang.blaze3d.vertex.Tesselator: scaffold, members added as the mod uses them.
package com.mojang.blaze3d.vertex;

public class Tesselator {
}

// Stand-in for com.mojang.blaze3d.shaders.Uniform: scaffold, members added as the mod uses them.
package com.mojang.blaze3d.shaders;

public class Uniform {
}

// Stand-in for com.mojang.blaze3d.systems.RenderSystem: scaffold, members added as the mod uses them.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}

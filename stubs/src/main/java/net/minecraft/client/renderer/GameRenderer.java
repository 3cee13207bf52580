// Stand-in for net.minecraft.client.renderer.GameRenderer: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer;

public class GameRenderer {
}

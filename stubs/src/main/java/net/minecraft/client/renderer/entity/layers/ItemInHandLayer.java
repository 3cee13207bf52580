// Stand-in for net.minecraft.client.renderer.entity.layers.ItemInHandLayer: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}

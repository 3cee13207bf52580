// Stand-in for net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer {
}

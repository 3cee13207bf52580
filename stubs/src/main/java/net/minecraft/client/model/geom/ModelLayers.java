// Stand-in for net.minecraft.client.model.geom.ModelLayers: scaffold, members added as the mod uses them.
package net.minecraft.client.model.geom;

public class ModelLayers {
}

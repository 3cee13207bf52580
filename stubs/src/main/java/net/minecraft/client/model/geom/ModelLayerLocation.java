// Stand-in for net.minecraft.client.model.geom.ModelLayerLocation: scaffold, members added as the mod uses them.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}

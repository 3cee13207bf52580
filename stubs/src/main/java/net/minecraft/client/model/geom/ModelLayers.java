// Stand-in for Minecraft's ModelLayers: the vanilla model layers the test dummy can wear.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171136_ = layer("drowned", "main");
    public static final ModelLayerLocation f_171162_ = layer("player", "main");
    public static final ModelLayerLocation f_171164_ = layer("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = layer("player", "outer_armor");
    public static final ModelLayerLocation f_171188_ = layer("husk", "main");
    public static final ModelLayerLocation f_171216_ = layer("wither_skeleton", "main");
    public static final ModelLayerLocation f_171223_ = layer("zombie", "main");
    public static final ModelLayerLocation f_171236_ = layer("skeleton", "main");
    public static final ModelLayerLocation f_171247_ = layer("stray", "main");

    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecraft", model), layer);
    }
}

// Stand-in for PointBlank's GunItemRenderer: the GeckoLib item renderer for guns and their texture.
package com.vicmatskiv.pointblank.client.render;

import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class GunItemRenderer extends GeoItemRenderer<GunItem> {
    public GunItemRenderer() {
    }

    public ResourceLocation getTextureLocation(GunItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("pointblank", "textures/item/" + animatable.getName() + ".png");
    }
}

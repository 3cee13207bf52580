// Stand-in for PointBlank's GunItemRenderer: the GeckoLib item renderer for guns, their texture and render context.
package com.vicmatskiv.pointblank.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class GunItemRenderer extends GeoItemRenderer<GunItem> {
    public GunItemRenderer() {
    }

    @Override
    public ResourceLocation getTextureLocation(GunItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("pointblank", "textures/item/" + animatable.getName() + ".png");
    }

    @Override
    public void renderByItem(ItemStack stack, GunItem animatable, BakedGeoModel model, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight) {
        try (HierarchicalRenderContext context = HierarchicalRenderContext.push(stack)) {
            super.renderByItem(stack, animatable, model, poseStack, bufferSource, packedLight);
        }
    }
}

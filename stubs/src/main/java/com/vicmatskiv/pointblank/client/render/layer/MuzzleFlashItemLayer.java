// Stand-in for PointBlank's MuzzleFlashItemLayer: draws the muzzle flash of a gun model with its render type.
package com.vicmatskiv.pointblank.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vicmatskiv.pointblank.client.render.RenderPassRenderer;
import com.vicmatskiv.pointblank.client.render.RenderTypeProvider;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MuzzleFlashItemLayer extends GeoRenderLayer<GunItem> implements RenderPassRenderer<GunItem> {
    private static final ResourceLocation MUZZLE_FLASH = ResourceLocation.fromNamespaceAndPath("pointblank",
            "textures/effect/muzzle_flash.png");

    public MuzzleFlashItemLayer(GeoRenderer<GunItem> renderer) {
        super(renderer);
    }

    @Override
    public void render(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, GunItem animatable,
                       RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight,
                       int packedOverlay, float red, float green, float blue, float alpha) {
        RenderTypeProvider provider = RenderTypeProvider.getInstance();
        RenderType flashType = provider.getMuzzleFlashRenderType(MUZZLE_FLASH);
        bufferSource.m_6299_(flashType);
    }
}

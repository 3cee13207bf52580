// Stand-in for PointBlank's RenderPassRenderer: a render layer that draws within a render pass.
package com.vicmatskiv.pointblank.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import software.bernie.geckolib.cache.object.BakedGeoModel;

public interface RenderPassRenderer<T> {
    default void renderPass(Runnable runnable) {
        runnable.run();
    }

    void render(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable,
                RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay,
                float red, float green, float blue, float alpha);
}

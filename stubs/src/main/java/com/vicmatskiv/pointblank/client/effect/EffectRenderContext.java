// Stand-in for PointBlank's EffectRenderContext: where an effect draws this frame.
package com.vicmatskiv.pointblank.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class EffectRenderContext {
    private final PoseStack poseStack;
    private final VertexConsumer vertexBuffer;
    private final int lightColor;

    public EffectRenderContext(PoseStack poseStack, VertexConsumer vertexBuffer, int lightColor) {
        this.poseStack = poseStack;
        this.vertexBuffer = vertexBuffer;
        this.lightColor = lightColor;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public VertexConsumer getVertexBuffer() {
        return vertexBuffer;
    }

    public int getLightColor() {
        return lightColor;
    }
}

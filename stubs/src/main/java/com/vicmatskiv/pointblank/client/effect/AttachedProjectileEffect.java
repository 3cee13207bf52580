// Stand-in for PointBlank's AttachedProjectileEffect: a tracer beam stretched from the muzzle to the hit point.
package com.vicmatskiv.pointblank.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vicmatskiv.pointblank.util.Interpolators;
import net.minecraft.client.renderer.RenderType;
import org.joml.Matrix4f;

public class AttachedProjectileEffect extends AbstractEffect {
    private RenderType renderType;
    private Interpolators.FloatProvider distanceProvider;
    private final float width;

    private AttachedProjectileEffect(Builder builder, EffectBuilder.Context context) {
        super(builder, context);
        this.width = builder.width;
        float distance = context.getHitResult() == null || startPosition == null ? 0.0F
                : (float) startPosition.m_82554_(context.getHitResult().m_82450_());
        this.distanceProvider = () -> distance;
    }

    protected boolean adjustPose(PoseStack poseStack) {
        return false;
    }

    @Override
    public void render(EffectRenderContext effectRenderContext) {
        float length = distanceProvider.getValue();
        if (length <= 0.0F) {
            return;
        }
        PoseStack poseStack = effectRenderContext.getPoseStack();
        poseStack.m_85836_();
        adjustPose(poseStack);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        renderFace(effectRenderContext.getVertexBuffer(), matrix, length, effectRenderContext.getLightColor());
        renderBlade(effectRenderContext.getVertexBuffer(), matrix, length, effectRenderContext.getLightColor());
        poseStack.m_85849_();
    }

    private void renderFace(VertexConsumer buffer, Matrix4f matrix, float length, int light) {
        quad(buffer, matrix, width, 0.0F, length, light);
    }

    private void renderBlade(VertexConsumer buffer, Matrix4f matrix, float length, int light) {
        quad(buffer, matrix, 0.0F, width, length, light);
    }

    private void quad(VertexConsumer buffer, Matrix4f matrix, float dx, float dy, float length, int light) {
        float r = channel(color, 16);
        float g = channel(color, 8);
        float b = channel(color, 0);
        buffer.m_252986_(matrix, -dx, -dy, 0.0F).m_85950_(r, g, b, 1.0F).m_7421_(0.0F, 0.0F).m_85969_(light).m_5752_();
        buffer.m_252986_(matrix, dx, dy, 0.0F).m_85950_(r, g, b, 1.0F).m_7421_(1.0F, 0.0F).m_85969_(light).m_5752_();
        buffer.m_252986_(matrix, dx, dy, -length).m_85950_(r, g, b, 1.0F).m_7421_(1.0F, 1.0F).m_85969_(light).m_5752_();
        buffer.m_252986_(matrix, -dx, -dy, -length).m_85950_(r, g, b, 1.0F).m_7421_(0.0F, 1.0F).m_85969_(light).m_5752_();
    }

    public static class Builder extends AbstractEffect.AbstractEffectBuilder<AttachedProjectileEffect.Builder, AttachedProjectileEffect> {
        private float width = 0.05F;

        @Override
        public AttachedProjectileEffect build(EffectBuilder.Context context) {
            return new AttachedProjectileEffect(this, context);
        }
    }
}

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
        for (int i = 0; i < 4; i++) {
            corner(buffer, matrix, width, 0.0F, length, i).m_85950_(channel(color, 16), channel(color, 8), channel(color, 0), 1.0F)
                    .m_7421_(i == 1 || i == 2 ? 1.0F : 0.0F, i < 2 ? 0.0F : 1.0F).m_85969_(light).m_5752_();
        }
    }

    private void renderBlade(VertexConsumer buffer, Matrix4f matrix, float length, int light) {
        for (int i = 0; i < 4; i++) {
            corner(buffer, matrix, 0.0F, width, length, i).m_85950_(channel(color, 16), channel(color, 8), channel(color, 0), 1.0F)
                    .m_7421_(i == 1 || i == 2 ? 1.0F : 0.0F, i < 2 ? 0.0F : 1.0F).m_85969_(light).m_5752_();
        }
    }

    /** Corner i of the quad: 0 and 1 at the muzzle, 2 and 3 at the far end; 0 and 3 on the negative side. */
    private static VertexConsumer corner(VertexConsumer buffer, Matrix4f matrix, float dx, float dy, float length, int i) {
        float side = i == 0 || i == 3 ? -1.0F : 1.0F;
        return buffer.m_252986_(matrix, side * dx, side * dy, i < 2 ? 0.0F : -length);
    }

    public static class Builder extends AbstractEffect.AbstractEffectBuilder<AttachedProjectileEffect.Builder, AttachedProjectileEffect> {
        private float width = 0.05F;

        @Override
        public AttachedProjectileEffect build(EffectBuilder.Context context) {
            return new AttachedProjectileEffect(this, context);
        }
    }
}

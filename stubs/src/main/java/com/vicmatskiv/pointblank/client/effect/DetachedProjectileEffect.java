// Stand-in for PointBlank's DetachedProjectileEffect: a tracer segment that travels along the shot's path.
package com.vicmatskiv.pointblank.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vicmatskiv.pointblank.client.SegmentsProviders;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class DetachedProjectileEffect extends AbstractEffect {
    private float rCol = 1.0F;
    private float gCol = 1.0F;
    private float bCol = 1.0F;
    private final SegmentsProviders.SegmentsProvider segmentsProvider;
    private final Vec3 endPosition;
    private final long startTime = System.currentTimeMillis();

    private DetachedProjectileEffect(Builder builder, EffectBuilder.Context context) {
        super(builder, context);
        this.segmentsProvider = builder.segmentsProvider;
        this.endPosition = context.getHitResult() == null ? startPosition : context.getHitResult().m_82450_();
    }

    @Override
    public void render(EffectRenderContext effectRenderContext) {
        if (startPosition == null || endPosition == null) {
            return;
        }
        float distance = (float) startPosition.m_82554_(endPosition);
        float[] segment = segmentsProvider.getSegment(distance, (System.currentTimeMillis() - startTime) / 1000.0F);
        PoseStack poseStack = effectRenderContext.getPoseStack();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer buffer = effectRenderContext.getVertexBuffer();
        int light = effectRenderContext.getLightColor();
        buffer.m_252986_(matrix, -0.02F, 0.0F, -segment[0]).m_85950_(rCol, gCol, bCol, 1.0F).m_7421_(0.0F, 0.0F).m_85969_(light).m_5752_();
        buffer.m_252986_(matrix, 0.02F, 0.0F, -segment[0]).m_85950_(rCol, gCol, bCol, 1.0F).m_7421_(1.0F, 0.0F).m_85969_(light).m_5752_();
        buffer.m_252986_(matrix, 0.02F, 0.0F, -segment[1]).m_85950_(rCol, gCol, bCol, 1.0F).m_7421_(1.0F, 1.0F).m_85969_(light).m_5752_();
        buffer.m_252986_(matrix, -0.02F, 0.0F, -segment[1]).m_85950_(rCol, gCol, bCol, 1.0F).m_7421_(0.0F, 1.0F).m_85969_(light).m_5752_();
    }

    public static class Builder extends AbstractEffect.AbstractEffectBuilder<DetachedProjectileEffect.Builder, DetachedProjectileEffect> {
        private SegmentsProviders.SegmentsProvider segmentsProvider =
                new SegmentsProviders.MovingSegmentsProvider(300.0F, 0.0F, 1.0F, 4.0F);

        @Override
        public DetachedProjectileEffect build(EffectBuilder.Context context) {
            return new DetachedProjectileEffect(this, context);
        }
    }
}

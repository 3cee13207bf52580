// Stand-in for PointBlank's MuzzleFlashEffect: a flash quad at the muzzle when the gun fires.
package com.vicmatskiv.pointblank.client.effect;

import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix4f;

public class MuzzleFlashEffect extends AbstractEffect {
    private final float size;

    private MuzzleFlashEffect(Builder builder, EffectBuilder.Context context) {
        super(builder, context);
        this.size = builder.size;
    }

    @Override
    public void render(EffectRenderContext effectRenderContext) {
        createVerticesOfQuad(effectRenderContext.getVertexBuffer(),
                effectRenderContext.getPoseStack().m_85850_().m_252922_(), size, effectRenderContext.getLightColor());
    }

    private void createVerticesOfQuad(VertexConsumer buffer, Matrix4f matrix, float size, int light) {
        float r = channel(color, 16);
        float g = channel(color, 8);
        float b = channel(color, 0);
        buffer.m_252986_(matrix, -size, -size, 0.0F).m_85950_(r, g, b, 1.0F).m_7421_(0.0F, 0.0F).m_85969_(light).m_5752_();
        buffer.m_252986_(matrix, size, -size, 0.0F).m_85950_(r, g, b, 1.0F).m_7421_(1.0F, 0.0F).m_85969_(light).m_5752_();
        buffer.m_252986_(matrix, size, size, 0.0F).m_85950_(r, g, b, 1.0F).m_7421_(1.0F, 1.0F).m_85969_(light).m_5752_();
        buffer.m_252986_(matrix, -size, size, 0.0F).m_85950_(r, g, b, 1.0F).m_7421_(0.0F, 1.0F).m_85969_(light).m_5752_();
    }

    public static class Builder extends AbstractEffect.AbstractEffectBuilder<MuzzleFlashEffect.Builder, MuzzleFlashEffect> {
        private float size = 0.3F;

        @Override
        public MuzzleFlashEffect build(EffectBuilder.Context context) {
            return new MuzzleFlashEffect(this, context);
        }
    }
}

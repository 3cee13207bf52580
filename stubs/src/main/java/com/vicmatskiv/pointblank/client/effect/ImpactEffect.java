// Stand-in for PointBlank's ImpactEffect: a coloured flash where a shot lands.
package com.vicmatskiv.pointblank.client.effect;

import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix4f;

public class ImpactEffect extends AbstractEffect {
    private ImpactEffect(Builder builder, EffectBuilder.Context context) {
        super(builder, context);
        if (context.getHitResult() != null) {
            this.startPosition = context.getHitResult().m_82450_();
        }
    }

    public int getColor() {
        return color;
    }

    @Override
    public void render(EffectRenderContext effectRenderContext) {
        Matrix4f matrix = effectRenderContext.getPoseStack().m_85850_().m_252922_();
        VertexConsumer buffer = effectRenderContext.getVertexBuffer();
        float r = channel(color, 16);
        float g = channel(color, 8);
        float b = channel(color, 0);
        for (float[] corner : new float[][] {{-0.2F, -0.2F}, {0.2F, -0.2F}, {0.2F, 0.2F}, {-0.2F, 0.2F}}) {
            buffer.m_252986_(matrix, corner[0], corner[1], 0.0F).m_85950_(r, g, b, 1.0F)
                    .m_7421_(corner[0] + 0.5F, corner[1] + 0.5F).m_85969_(effectRenderContext.getLightColor()).m_5752_();
        }
    }

    public static class Builder extends AbstractEffect.AbstractEffectBuilder<ImpactEffect.Builder, ImpactEffect> {
        @Override
        public ImpactEffect build(EffectBuilder.Context context) {
            return new ImpactEffect(this, context);
        }
    }
}

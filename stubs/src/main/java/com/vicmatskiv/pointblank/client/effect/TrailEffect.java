// Stand-in for PointBlank's TrailEffect: a trail of points left behind a flying projectile.
package com.vicmatskiv.pointblank.client.effect;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

import java.util.ArrayList;
import java.util.List;

public class TrailEffect extends AbstractEffect {
    private final List<Vec3> points = new ArrayList<>();
    private final int maxPoints;

    private TrailEffect(Builder builder, EffectBuilder.Context context) {
        super(builder, context);
        this.maxPoints = builder.maxPoints;
    }

    public void launchNext(Entity owner, Vec3 position, Vec3 velocity) {
        points.add(position);
        if (points.size() > maxPoints) {
            points.remove(0);
        }
    }

    @Override
    public void render(EffectRenderContext effectRenderContext) {
        Matrix4f matrix = effectRenderContext.getPoseStack().m_85850_().m_252922_();
        VertexConsumer buffer = effectRenderContext.getVertexBuffer();
        float r = channel(color, 16);
        float g = channel(color, 8);
        float b = channel(color, 0);
        for (int i = 0; i < points.size(); i++) {
            Vec3 p = points.get(i);
            float alpha = (i + 1) / (float) points.size();
            buffer.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(r, g, b, alpha).m_7421_(0.0F, 0.0F).m_85969_(effectRenderContext.getLightColor()).m_5752_();
        }
    }

    public static class Builder extends AbstractEffect.AbstractEffectBuilder<TrailEffect.Builder, TrailEffect> {
        private int maxPoints = 20;

        @Override
        public TrailEffect build(EffectBuilder.Context context) {
            return new TrailEffect(this, context);
        }
    }
}

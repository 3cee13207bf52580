// Stand-in for Minecraft's LivingEntityRenderer: a model and its layers; rendering records the model and texture used.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M> extends EntityRenderer<T> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();
    protected final float shadowRadius;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Records the model, texture and layer count instead of posing and drawing the model and
        // calling each layer as Minecraft does.
        RenderSystem.record("entity " + entity.m_19879_() + " model " + f_115290_ + " texture " + m_5478_(entity)
                + " with " + layers.size() + " layers");
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }
}

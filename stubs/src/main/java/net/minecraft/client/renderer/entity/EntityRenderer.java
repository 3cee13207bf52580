// Stand-in for Minecraft's EntityRenderer: renders (records) an entity's name tag when it should show.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Locale;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3f;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.dispatcher;
    }

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (m_6512_(entity)) {
            m_7649_(entity, entity.m_5446_(), pose, buffers, light);
        }
    }

    public abstract ResourceLocation m_5478_(T entity);

    protected boolean m_6512_(T entity) {
        return entity.m_8077_();
    }

    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {
        // Records the tag rather than drawing it, and skips the distance-from-camera check
        // Minecraft applies before showing a name tag.
        Vector3f at = pose.m_85850_().m_252922_().getTranslation(new Vector3f());
        RenderSystem.record(String.format(Locale.ROOT, "name tag \"%s\" over entity %d at offset %.2f,%.2f,%.2f",
                name.getString(), entity.m_19879_(), at.x(), at.y(), at.z()));
    }
}

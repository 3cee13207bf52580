// Stand-in for Minecraft's EntityRenderDispatcher: the camera facts entity renderers ask for.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private static Camera camera() {
        return Minecraft.m_91087_().f_91063_.m_109153_();
    }

    public Quaternionf m_253208_() {
        return camera().m_253208_();
    }

    public double m_114471_(Entity entity) {
        return camera().m_90583_().m_82557_(entity.m_20182_());
    }
}

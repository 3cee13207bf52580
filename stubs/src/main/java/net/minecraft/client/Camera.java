// Stand-in for Minecraft's Camera: follows the client's camera entity (its eye position and view direction).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static Entity entity() {
        return Minecraft.m_91087_().m_91288_();
    }

    public boolean m_90593_() {
        return entity() != null;
    }

    public Vec3 m_90583_() {
        Entity entity = entity();
        return entity == null ? Vec3.f_82478_ : entity.m_146892_();
    }

    public Vector3f m_253058_() {
        Entity entity = entity();
        if (entity == null) {
            return new Vector3f(0.0f, 0.0f, 1.0f);
        }
        Vec3 look = entity.m_20252_(1.0f);
        return new Vector3f((float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_).normalize();
    }

    public Vector3f m_253028_() {
        Vector3f look = m_253058_();
        Vector3f right = new Vector3f(look).cross(0.0f, 1.0f, 0.0f);
        if (right.lengthSquared() < 1.0e-6f) {
            return new Vector3f(0.0f, 0.0f, look.y() > 0 ? 1.0f : -1.0f);
        }
        return right.cross(look).normalize();
    }

    /** The rotation that turns the camera's forward axis (+Z) onto its look direction. */
    public Quaternionf m_253208_() {
        Vector3f look = m_253058_();
        return new Quaternionf().rotationTo(0.0f, 0.0f, 1.0f, look.x(), look.y(), look.z());
    }
}

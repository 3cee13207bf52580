// Stand-in for Minecraft's Projectile: an owned entity that flies by its motion and reports what it hits.
package net.minecraft.world.entity.projectile;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    public Entity m_19749_() {
        return owner;
    }

    /** One step along its motion: the first block or hittable entity on the way is hit, then it moves on. */
    @Override
    public void m_8119_() {
        // All the flying and hit finding lives here, but the game's Projectile leaves that to
        // subclasses, and nothing slows this one, with no gravity or drag.
        super.m_8119_();
        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(m_20184_());
        Level level = m_9236_();
        HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            end = hit.m_82450_();
        }
        EntityHitResult entityHit = null;
        double best = Double.MAX_VALUE;
        AABB sweep = new AABB(start, end).m_82400_(1.0);
        for (Entity candidate : level.m_6249_(this, sweep, this::m_5603_)) {
            Optional<Vec3> at = candidate.m_20191_().m_82400_(0.3).m_82371_(start, end);
            if (at.isPresent() && start.m_82557_(at.get()) < best) {
                best = start.m_82557_(at.get());
                entityHit = new EntityHitResult(candidate, at.get());
            }
        }
        if (entityHit != null) {
            hit = entityHit;
        }
        if (hit.m_6662_() != HitResult.Type.MISS && !m_213877_()) {
            m_6532_(hit);
        }
        if (!m_213877_()) {
            m_146884_(start.m_82549_(m_20184_()));
        }
    }

    protected boolean m_5603_(Entity target) {
        // The owner is never hittable here; the game allows it once the projectile has left the
        // owner's box.
        return !target.m_5833_() && target.m_6084_() && target.m_6087_() && target != owner;
    }

    protected void m_6532_(HitResult result) {
        if (result.m_6662_() == HitResult.Type.ENTITY) {
            m_5790_((EntityHitResult) result);
        } else if (result.m_6662_() == HitResult.Type.BLOCK) {
            m_8060_((BlockHitResult) result);
        }
    }

    protected void m_5790_(EntityHitResult result) {
    }

    protected void m_8060_(BlockHitResult result) {
    }
}

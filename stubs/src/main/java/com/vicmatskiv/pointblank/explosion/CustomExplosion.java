// Stand-in for PointBlank's CustomExplosion: hurts and pushes entities around a blast point.
package com.vicmatskiv.pointblank.explosion;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CustomExplosion {
    private final Vec3 center;
    private final float power;

    private CustomExplosion(Vec3 center, float power) {
        this.center = center;
        this.power = power;
    }

    public static CustomExplosion explode(Level level, Item item, Entity entity, DamageSource damageSource,
                                          ExplosionDamageCalculator calculator, double x, double y, double z,
                                          float power, boolean fire, Level.ExplosionInteraction interaction,
                                          boolean particlesEnabled) {
        CustomExplosion explosion = new CustomExplosion(new Vec3(x, y, z), power);
        double radius = power * 2.0;
        Vec3 corner = new Vec3(radius, radius, radius);
        for (Entity target : level.m_6249_(entity, new AABB(explosion.center.m_82546_(corner),
                explosion.center.m_82549_(corner)), e -> e instanceof LivingEntity)) {
            double distance = target.m_20182_().m_82554_(explosion.center) / radius;
            if (distance > 1.0) {
                continue;
            }
            // Unlike Minecraft's own explosion, this stub breaks no blocks, starts no fire and
            // skips line-of-sight exposure, so cover lowers neither damage nor push; fire,
            // interaction, calculator, item and particles are ignored.
            double impact = 1.0 - distance;
            if (damageSource != null) {
                target.m_6469_(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * radius + 1.0));
            }
            Vec3 push = target.m_20182_().m_82546_(explosion.center);
            if (push.m_82553_() > 1.0e-6) {
                target.m_20256_(target.m_20184_().m_82549_(push.m_82541_().m_82490_(impact)));
            }
        }
        return explosion;
    }
}

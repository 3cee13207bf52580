// Stand-in for PowderedUp's GrenadeExplosionApi: detonates a shootable explosive entity.
package org.bridatro.powderedup.api.explosion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class GrenadeExplosionApi {
    private static final double RADIUS = 4.0;
    private static final float DAMAGE = 10.0F;

    private GrenadeExplosionApi() {
    }

    /** A blast of RADIUS x effect scale: living entities in it take DAMAGE x damage scale, less with distance. */
    public static boolean detonate(Entity entity, DetonationContext context) {
        if (!(entity instanceof DetonatableExplosive explosive) || !explosive.canBeShotDetonated()
                || entity.m_213877_()) {
            return false;
        }
        double reach = RADIUS * context.effectScale();
        LivingEntity attacker = context.trigger() instanceof LivingEntity living ? living : null;
        for (LivingEntity target : entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(reach),
                LivingEntity::m_6084_)) {
            double impact = 1.0 - Math.sqrt(target.m_20280_(entity)) / reach;
            if (impact > 0.0) {
                target.m_6469_(entity.m_269291_().m_269093_(entity, attacker),
                        (float) (DAMAGE * context.damageScale() * impact));
            }
        }
        entity.m_146870_();
        return true;
    }
}

// Stand-in for PowderedUp's GrenadeExplosionApi: detonates a shootable explosive entity.
package org.bridatro.powderedup.api.explosion;

import net.minecraft.world.entity.Entity;

public final class GrenadeExplosionApi {
    private GrenadeExplosionApi() {
    }

    public static boolean detonate(Entity entity, DetonationContext context) {
        if (!(entity instanceof DetonatableExplosive explosive) || !explosive.canBeShotDetonated()) {
            return false;
        }
        explosive.detonate(context);
        return true;
    }
}

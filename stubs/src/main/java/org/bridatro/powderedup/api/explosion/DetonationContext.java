// Stand-in for PowderedUp's DetonationContext: how hard an explosive goes off and what set it off.
package org.bridatro.powderedup.api.explosion;

import net.minecraft.world.entity.Entity;

public record DetonationContext(float damageScale, float effectScale, Entity trigger) {
    public static DetonationContext triggeredBy(float damageScale, float effectScale, Entity trigger) {
        return new DetonationContext(damageScale, effectScale, trigger);
    }
}

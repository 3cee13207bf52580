package org.bridatro.pointblankevents.compat;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.powderedup.api.explosion.DetonatableExplosive;
import org.bridatro.powderedup.api.explosion.DetonationContext;
import org.bridatro.powderedup.api.explosion.GrenadeExplosionApi;

/**
 * Every {@code org.bridatro.powderedup} reference lives in this class, so the mod isn't
 * touched from elsewhere.
 */
public enum PowderedUpCompat {
    /**
     * The enum has no constants; it only holds static members.
     */
    ;

    public static final String MOD_ID = "powderedup";

    /**
     * True when the entity is an explosive we may detonate on a bullet hit (an entity with
     * the {@link DetonatableExplosive} marker that allows shot detonation).
     */
    public static boolean isShootableExplosive(@NotNull Entity entity) {
        // Entities without the marker fail the pattern match and return false without calling
        // canBeShotDetonated.
        return entity instanceof DetonatableExplosive explosive && explosive.canBeShotDetonated();
    }

    /**
     * Detonates the explosive through PowderedUp's detonation API with the given damage and
     * effect scales, each clamped to [0, 8]. Returns {@code false} when {@code entity} is
     * not a shootable explosive.
     */
    public static boolean explode(@NotNull Entity entity, float damageScale, float effectScale, @Nullable Entity trigger) {
        if (!isShootableExplosive(entity)) {
            return false;
        } else {
            // Scales are clamped before the context is built, so 12.5 becomes 8.0 and -1.0 becomes
            // 0.0. The trigger may be null.
            DetonationContext context = DetonationContext.triggeredBy(clampScale(damageScale), clampScale(effectScale), trigger);
            // The result comes straight from GrenadeExplosionApi.detonate.
            return GrenadeExplosionApi.detonate(entity, context);
        }
    }

    private static float clampScale(float scale) {
        return Math.max(0.0F, Math.min(8.0F, scale));
    }
}

/*
 * Accessors a projectile implements so it carries its firing gun, bullet tint and shot bookkeeping
 * after launch. GunProjectileContextService.attach fills them when a shot is taken.
 */
package org.bridatro.pointblankevents.service;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.util.BulletTint;

public interface GunProjectileContext {
    @NotNull ItemStack pointblankevents$getFiringGun();

    void pointblankevents$setFiringGun(@NotNull ItemStack gun);

    @Nullable BulletTint pointblankevents$getFiringTint();

    void pointblankevents$setFiringTint(@Nullable BulletTint tint);

    long pointblankevents$getMagazineId();

    int pointblankevents$getShotIndex();

    int pointblankevents$getRepeatIndex();

    int pointblankevents$getAmmoBeforeShot();

    int pointblankevents$getAmmoAfterShot();

    /**
     * Sets all five shot values in one call, so they always describe the same shot.
     */
    void pointblankevents$setShotContext(long magazineId, int shotIndex, int repeatIndex,
                                         int ammoBeforeShot, int ammoAfterShot);
}

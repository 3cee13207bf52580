/*
 * Stamps a new projectile with the gun that fired it, its bounce and ordnance settings, a bullet
 * tint and, when a shot is in progress, that shot's counters.
 */
package org.bridatro.pointblankevents.service;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.util.BulletTint;

public enum GunProjectileContextService {
   ;

   public static void attach(@Nullable Object projectile, @NotNull LivingEntity shooter, @Nullable ItemStack gun) {
      // Other projectiles, and calls with a null gun or an unusable stack, return here and are
      // left untouched.
      if (!(projectile instanceof GunProjectileContext context) || gun == null || gun.m_41619_()) {
         return;
      }

      context.pointblankevents$setFiringGun(gun.m_41777_());
      PhysicalProjectileBounceService.configure(projectile, shooter, gun);
      OrdnanceService.configure(projectile, shooter, gun);

      // Players resolve the tint through their combat rules; other shooters read it from the gun.
      BulletTint tint = shooter instanceof Player player
            ? CombatRuleHandler.resolveBulletTint(player, gun)
            : BulletTint.read(gun);
      context.pointblankevents$setFiringTint(tint);

      // The tracker may report no current shot; the shot fields on the context are then left
      // unset.
      PBEventCombatRules.ShotContext shot = GunShotContextTracker.currentShotContext();
      if (shot != null) {
         context.pointblankevents$setShotContext(shot.magazineId(), shot.shotIndex(), shot.repeatIndex(),
               shot.ammoBefore(), shot.ammoAfter());
      }
   }
}

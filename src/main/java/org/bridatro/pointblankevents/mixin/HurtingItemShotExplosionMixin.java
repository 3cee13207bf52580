/*
 * Scales the power of the explosion a HurtingItem creates by a per-entity area multiplier from
 * ShootableProjectileService. The CustomExplosion.explode call inside HurtingItem.explode is
 * replaced, and every other argument is passed through as received. HurtingItemOrdnanceMixin's
 * HEAD hook on the same explode method runs before this call is reached.
 */
package org.bridatro.pointblankevents.mixin;

import com.vicmatskiv.pointblank.explosion.CustomExplosion;
import com.vicmatskiv.pointblank.item.HurtingItem;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.service.ShootableProjectileService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(HurtingItem.class)
public abstract class HurtingItemShotExplosionMixin {

    @Redirect(
        method = "explode",
        at = @At(
            value = "INVOKE",
            target = "Lcom/vicmatskiv/pointblank/explosion/CustomExplosion;explode(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/Item;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/level/ExplosionDamageCalculator;DDDFZLnet/minecraft/world/level/Level$ExplosionInteraction;Z)Lcom/vicmatskiv/pointblank/explosion/CustomExplosion;"
        ),
        remap = false
    )
    private CustomExplosion pointblankevents$increaseShotExplosionArea(Level level, Item item, @Nullable Entity entity,
                                                                       @Nullable DamageSource damageSource,
                                                                       @Nullable ExplosionDamageCalculator calculator,
                                                                       double x, double y, double z,
                                                                       float power, boolean fire,
                                                                       Level.ExplosionInteraction interaction,
                                                                       boolean particlesEnabled) {
        // With no entity there is nothing to look up, so the multiplier stays 1.0 and the power is
        // unchanged. Otherwise, for example, power 4.0 with a multiplier of 1.5 gives an explosion
        // of power 6.0.
        float multiplier = entity == null ? 1.0F : ShootableProjectileService.areaMultiplier(entity);
            // Only power is altered, so the fire, interaction and particle settings match the
            // original call.
            return CustomExplosion.explode(
                level,
                item,
                entity,
                damageSource,
                calculator,
                x,
                y,
                z,
                power * multiplier,
                fire,
                interaction,
                particlesEnabled
            );
    }
}

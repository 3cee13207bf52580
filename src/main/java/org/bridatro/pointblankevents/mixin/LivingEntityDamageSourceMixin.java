/*
 * Lets RuleBreakerService replace the damage source of each LivingEntity.hurt call before vanilla
 * logic reads it.
 */
package org.bridatro.pointblankevents.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.bridatro.pointblankevents.service.RuleBreakerService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Applies Rule Breaker's per-source damage routing at the vanilla damage entry point.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityDamageSourceMixin {

    /**
     * This runs at HEAD on the first DamageSource argument, so the rest of hurt sees only the
     * returned source; returning the original leaves the hit as it was.
     */
    @ModifyVariable(method = "hurt", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private DamageSource pointblankevents$rewriteDamageSource(DamageSource original) {
        return RuleBreakerService.overrideDamageSource((LivingEntity) (Object) this, original);
    }
}

package org.bridatro.pointblankevents.mixin;

import com.vicmatskiv.pointblank.item.HurtingItem;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventOrdnance;
import org.bridatro.pointblankevents.service.OrdnanceService;
import org.bridatro.pointblankevents.service.OrdnanceSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds the ordnance profile declared in a HurtingItem's JSON to the item at
 * construction time, and notifies the ordnance service when the item's
 * projectile detonates.
 */
@Mixin(HurtingItem.class)
public abstract class HurtingItemOrdnanceMixin {

    /**
     * Registers at RETURN, once the item is fully constructed. A null builder, or one that is not
     * an OrdnanceSource, fails the instanceof check and registers nothing.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/item/Item$Properties;Lcom/vicmatskiv/pointblank/item/HurtingItem$Builder;)V", at = @At("RETURN"), remap = false)
    private void pointblankevents$bindOrdnance(Item.Properties properties, @Nullable HurtingItem.Builder<?> builder, CallbackInfo ci) {
        if (builder instanceof OrdnanceSource source) {
            // The declared profile may be null and is passed to register unchanged.
            PBEventOrdnance.register((Item) (Object) this, source.pointblankevents$declaredOrdnance());
        }
    }

    /**
     * Runs before the explosion is resolved so the ordnance service can act
     * at the detonation point.
     */
    @Inject(method = "explode(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;DDD)V", at = @At("HEAD"), remap = false)
    private void pointblankevents$splitClusterOnDetonation(@NotNull Level level, @Nullable Entity entity, @Nullable DamageSource damageSource, double posX, double posY, double posZ, CallbackInfo ci) {
        // Explosions with no entity skip the service. The original explode runs either way,
        // because this injection does not cancel.
        if (entity != null) {
            OrdnanceService.onDetonation(entity, posX, posY, posZ);
        }
    }
}

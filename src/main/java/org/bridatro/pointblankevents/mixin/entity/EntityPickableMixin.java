/*
 * Widens which entities count as pickable: any entity ShootableProjectileService accepts as a
 * shootable target, and dropped item entities while the environment item-destruction setting is
 * on. Either case forces true at the head of isPickable and skips the original check; all other
 * entities keep vanilla behaviour.
 */
package org.bridatro.pointblankevents.mixin.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import org.bridatro.pointblankevents.service.ShootableProjectileService;
import org.bridatro.pointblankevents.service.SyncedGameplayConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityPickableMixin {
    @Inject(method = "isPickable", at = @At("HEAD"), cancellable = true)
    private void pointblankevents$makeGrenadesShootable(CallbackInfoReturnable<Boolean> cir) {
        if (ShootableProjectileService.isShootableTarget((Entity) (Object) this)) {
            cir.setReturnValue(true);
            return;
        }
        // With envProtectUnburnableItems off, every item entity qualifies; with it on, only items
        // whose m_41475_ check on the stack's item is false qualify. For example, with destroy on,
        // protect on and a check of true, there is no override and the original result stands.
        if ((Object) this instanceof ItemEntity item
                && (SyncedGameplayConfig.envDestroyItems()
                && (!SyncedGameplayConfig.envProtectUnburnableItems() || !item.m_32055_()
                .m_41720_()
                .m_41475_()))) {
            cir.setReturnValue(true);
        }
    }
}

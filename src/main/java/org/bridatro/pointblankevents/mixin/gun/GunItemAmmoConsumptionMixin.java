/*
 * Routes server-side ammo deduction for both client fire request handlers through this mod's
 * services. Each wrapper stores the shooting player in a thread-local and opens a health-funded
 * shot before the original handler runs, then closes that shot and clears the thread-local in a
 * finally block. While the handler runs, its setAmmo call is redirected so that the health charge
 * and the ammo resolution can see that player. A setAmmo reached without a stored shooter writes
 * the requested value unchanged.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.AmmoConsumptionService;
import org.bridatro.pointblankevents.service.RuleBreakerService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Priority 1200 is above Mixin's default of 1000, which changes where this class is applied among
 * other mixins that also target GunItem.
 */
@Mixin(value = GunItem.class, priority = 1200)
public abstract class GunItemAmmoConsumptionMixin {
    /**
     * Holds the player whose fire request is being handled on the current thread; only the
     * wrappers set it and only the redirect reads it.
     */
    @Unique
    private static final ThreadLocal<ServerPlayer> CURRENT_SHOOTER = new ThreadLocal<>();

    @WrapMethod(method = "handleClientHitScanFireRequest", remap = false)
    private void wrapHitScanFireRequest(
            ServerPlayer player,
            FireModeInstance fireModeInstance,
            UUID stateId,
            int slotIndex,
            int correlationId,
            boolean isAiming,
            long requestSeed,
            @NotNull Operation<Void> original) {
        CURRENT_SHOOTER.set(player);
        // The shot is opened with the stack in the requested slot before the original runs, so the
        // charge made inside the redirected setAmmo refers to an open shot.
        RuleBreakerService.beginHealthFundedShot(player, player.m_150109_().m_8020_(slotIndex), fireModeInstance);
        try {
            original.call(player, fireModeInstance, stateId, slotIndex, correlationId, isAiming, requestSeed);
        } finally {
            RuleBreakerService.endHealthFundedShot();
            CURRENT_SHOOTER.remove();
        }
    }

    @WrapMethod(method = "handleClientProjectileFireRequest", remap = false)
    private void wrapProjectileFireRequest(
            ServerPlayer player,
            FireModeInstance fireModeInstance,
            UUID stateId,
            int slotIndex,
            int correlationId,
            boolean isAiming,
            double spawnPositionX,
            double spawnPositionY,
            double spawnPositionZ,
            double spawnDirectionX,
            double spawnDirectionY,
            double spawnDirectionZ,
            int targetEntityId,
            long requestSeed,
            @NotNull Operation<Void> original) {
        // Same sequence as the hit-scan wrapper: store the shooter, open the shot, call the
        // original, then clean up in finally.
        CURRENT_SHOOTER.set(player);
        RuleBreakerService.beginHealthFundedShot(player, player.m_150109_().m_8020_(slotIndex), fireModeInstance);
        try {
            original.call(
                    player,
                    fireModeInstance,
                    stateId,
                    slotIndex,
                    correlationId,
                    isAiming,
                    spawnPositionX,
                    spawnPositionY,
                    spawnPositionZ,
                    spawnDirectionX,
                    spawnDirectionY,
                    spawnDirectionZ,
                    targetEntityId,
                    requestSeed);
        } finally {
            RuleBreakerService.endHealthFundedShot();
            CURRENT_SHOOTER.remove();
        }
    }

    @Redirect(
            method = {
                    "handleClientHitScanFireRequest",
                    "handleClientProjectileFireRequest"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/vicmatskiv/pointblank/item/GunItem;setAmmo(Lnet/minecraft/world/item/ItemStack;Lcom/vicmatskiv/pointblank/item/FireModeInstance;I)V"
            ),
            remap = false
    )
    private void redirectAmmoConsumption(@NotNull ItemStack itemStack, FireModeInstance fireModeInstance, int newAmmo) {
        ServerPlayer player = CURRENT_SHOOTER.get();
        if (player != null) {
            // The current ammo count is read before anything is written, so the resolver sees both
            // the old count and the count the original handler asked for; for example, current 30
            // and requested 29 describe a one-round shot.
            int currentAmmo = GunItem.getAmmo(itemStack, fireModeInstance);
            // The health charge is made before the ammo is resolved, whatever resolvedAmmo turns
            // out to be.
            RuleBreakerService.chargeHealthFundedShot(player, itemStack, fireModeInstance);
            int resolvedAmmo = AmmoConsumptionService.resolveRedirectedAmmo(
                    player,
                    itemStack,
                    fireModeInstance,
                    newAmmo,
                    currentAmmo
            );
            GunItem.setAmmo(itemStack, fireModeInstance, resolvedAmmo);
            return;
        }
        // With no stored shooter, this behaves exactly like the call it replaces.
        GunItem.setAmmo(itemStack, fireModeInstance, newAmmo);
    }
}

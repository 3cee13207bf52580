/*
 * Wraps the call to getMaxServerShootingDistance inside handleClientHitScanFireRequest, so the
 * distance Pointblank computes for a client's hit-scan fire request passes through
 * GunStatModifierService.applyRangeMultiplier before the server uses it.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales Pointblank's server-side maximum shooting distance by the shooter's
 * range multiplier.
 */
@Mixin(value = GunItem.class)
public abstract class GunItemServerRangeMixin {

    /**
     * The parameters after the Operation are captured from handleClientHitScanFireRequest's own
     * arguments, which is how the requesting ServerPlayer is reached; only the player is read from
     * them.
     */
    @WrapOperation(
            method = "handleClientHitScanFireRequest",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/vicmatskiv/pointblank/item/GunItem;getMaxServerShootingDistance(Lnet/minecraft/world/item/ItemStack;ZLnet/minecraft/server/level/ServerLevel;)D"
            ),
            remap = false
    )
    private double pointblankevents$scaleServerShootingDistance(
            GunItem instance,
            ItemStack gunStack,
            boolean aimingArgument,
            ServerLevel level,
            @NotNull Operation<Double> original,
            ServerPlayer player,
            FireModeInstance fireModeInstance,
            UUID stateId,
            int slotIndex,
            int correlationId,
            boolean isAiming,
            long requestSeed) {
        // The original call runs first with its arguments unchanged, so Pointblank's own distance
        // for the aiming flag and level is kept and only its result is scaled for this player and
        // gun stack.
        return GunStatModifierService.applyRangeMultiplier(original.call(instance, gunStack, aimingArgument, level), player, gunStack);
    }
}

/*
 * Hooks the head of both server fire request handlers and emits a gun-fire vibration for the gun
 * in the requested slot. The two injections share one helper and differ only in the arguments they
 * receive. Because they inject at HEAD, they run before the handler's own body. No state is kept
 * between calls.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.EnvironmentInteractionService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin that emits a gun-fire vibration from {@link com.vicmatskiv.pointblank.item.GunItem}.
 */
@Mixin(value = GunItem.class)
public abstract class GunItemFireVibrationMixin {

    /**
     * Emits a fire vibration when a hitscan fire request reaches the server.
     */
    @Inject(
            method = "handleClientHitScanFireRequest",
            at = @At(value = "HEAD"),
            remap = false)
    private void pointblankevents$emitHitScanFireVibration(
            @NotNull final ServerPlayer player,
            final FireModeInstance fireModeInstance,
            final UUID stateId,
            final int slotIndex,
            final int correlationId,
            final boolean isAiming,
            final long requestSeed,
            final CallbackInfo ci) {

        // Only the player and slot index are forwarded; the fire mode, seed and other request data
        // play no part in the vibration.
        pointblankevents$emitFireVibration(player, slotIndex);
    }

    /**
     * Emits a fire vibration when a projectile fire request reaches the server.
     */
    @Inject(
            method = "handleClientProjectileFireRequest",
            at = @At(value = "HEAD"),
            remap = false)
    private void pointblankevents$emitProjectileFireVibration(
            @NotNull final ServerPlayer player,
            final FireModeInstance fireModeInstance,
            final UUID stateId,
            final int slotIndex,
            final int correlationId,
            final boolean isAiming,
            final double spawnPositionX,
            final double spawnPositionY,
            final double spawnPositionZ,
            final double spawnDirectionX,
            final double spawnDirectionY,
            final double spawnDirectionZ,
            final int targetEntityId,
            final long requestSeed,
            final CallbackInfo ci) {

        // The client-supplied spawn position, direction and target id are not passed on, so the
        // vibration depends only on the shooter and the slot's stack.
        pointblankevents$emitFireVibration(player, slotIndex);
    }

    /**
     * Posts a gun-fire vibration for the gun in the given inventory slot of the shooter.
     */
    @Unique
    private void pointblankevents$emitFireVibration(@NotNull final ServerPlayer player, final int slotIndex) {
        // Same slot lookup that GunItemFireEventMixin performs, so both mixins read the stack
        // sitting at slotIndex when the request arrives.
        final ItemStack gun = player.m_150109_().m_8020_(slotIndex);
        // No check is made here on what kind of stack was found; whatever occupies the slot is
        // handed over unchanged.
        EnvironmentInteractionService.emitFireVibration(player, gun);
    }
}

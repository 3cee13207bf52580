/*
 * Lets a gun flagged for health-funded ammo fire from an empty magazine on the client, and routes
 * the client's predicted ammo change for each shot through AmmoConsumptionService. tryFire is
 * wrapped: when the current fire mode holds zero or fewer rounds and the gun's tag has the
 * PBEventsHealthFundedAmmo flag set, one round is added before the original gate runs and removed
 * again if the shot is refused. actionFire's later change to the counter passes through the
 * redirect, which asks the service for the count it allows and applies only the difference.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.AmmoCount;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.AmmoConsumptionService;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@SuppressWarnings({"ConstantValue", "MixinAnnotationTarget"})
@Mixin(value = GunClientState.class, remap = false)
public abstract class GunClientStateAmmoMixin {

    // Shadowed so both hooks read and change the same counter the original methods use.
    @Shadow @Final private AmmoCount ammoCount;

    @WrapMethod(method = "tryFire")
    private boolean wrapHealthFundedTryFire(
            @NotNull LivingEntity player,
            @NotNull ItemStack gun,
            Entity target,
            @NotNull Operation<Boolean> original
    ) {
        FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        // The tag must exist and the flag must be true; otherwise the wrapper only forwards the
        // call and the normal empty-magazine behaviour applies.
        boolean lendRound = fireMode != null
                && this.ammoCount.getAmmoCount(fireMode) <= 0
                && gun.m_41782_()
                && gun.m_41783_().m_128471_("PBEventsHealthFundedAmmo");

        // Expose one virtual round to PB's existing empty-mag firing gate.
        if (lendRound) {
            this.ammoCount.incrementAmmoCount(fireMode, 1);
        }

        // The original tryFire sees the lent round and applies its usual checks; its result
        // decides whether the round stays.
        boolean accepted = original.call(player, gun, target);

        // Revert the virtual round if the shot was refused.
        if (lendRound && !accepted) {
            // Undoing on refusal restores the prior count (0 → 1 → 0); on acceptance the round is
            // left for actionFire's own ammo change to consume.
            this.ammoCount.incrementAmmoCount(fireMode, -1);
        }

        return accepted;
    }

    // GunClientState.actionFire increments ammoCount locally for client-side
    // prediction; the change is resolved through AmmoConsumptionService first.
    @Redirect(
            method = "actionFire",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/vicmatskiv/pointblank/item/AmmoCount;incrementAmmoCount(Lcom/vicmatskiv/pointblank/item/FireModeInstance;I)I",
                    remap = false
            ),
            remap = false
    )
    private int redirectClientPrediction(
            @NotNull AmmoCount instance,
            FireModeInstance fireModeInstance,
            int amount
    ) {
        // The redirected call carries no shooter, so the local player stands in.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player there is nothing to resolve against, so the original change is
        // applied as is.
        if (player == null) {
            return instance.incrementAmmoCount(fireModeInstance, amount);
        }

        ItemStack itemStack = player.m_21205_();
        int currentAmmo = instance.getAmmoCount(fireModeInstance);
        // Example: 5 rounds and an amount of -1 request 4; the service returns the count it
        // actually allows.
        int requestedNewAmmo = currentAmmo + amount;
        int resolvedAmmo = AmmoConsumptionService.resolveRedirectedAmmo(
                player,
                itemStack,
                fireModeInstance,
                requestedNewAmmo,
                currentAmmo
        );

        // Only the difference is applied: a resolved 5 gives delta 0 and the counter is untouched,
        // a resolved 3 applies -2.
        int newDelta = resolvedAmmo - currentAmmo;
        if (newDelta != 0) {
            return instance.incrementAmmoCount(fireModeInstance, newDelta);
        }

        // Reports the unchanged count as the call's result.
        return currentAmmo;
    }
}

/*
 * Overrides the burst size a gun reports for stamped stacks with the value from the fire-mode
 * spec. The stack is left with its original value when it is null, unstamped or has no matching
 * spec.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventFireModes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GunItem.class)
public abstract class GunItemBurstShotsMixin {
    @Inject(method = "getBurstShots", at = @At("RETURN"), cancellable = true, remap = false)
    private void pointblankevents$declaredBurstShots(
            ItemStack itemStack,
            FireModeInstance fireModeInstance,
            @NotNull CallbackInfoReturnable<Integer> cir) {
        if (itemStack == null || !PBEventFireModes.stamped(itemStack)) return;
        // Unlike the cadence hook, the spec is looked up with the fire mode instance passed to
        // getBurstShots rather than the stack's current one, so a query for a mode that is not
        // active gets that mode's burst count.
        PBEventFireModes.Spec spec = PBEventFireModes.specOf(itemStack, fireModeInstance);
        if (spec != null) {
            cir.setReturnValue(spec.burstShots());
        }
    }
}

/*
 * Overrides the rounds-per-minute that a Point Blank fire mode reports for stacks carrying this
 * mod's fire-mode stamp, using the spec recorded for the stack's current fire mode instance.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.vicmatskiv.pointblank.feature.FireModeFeature;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventFireModes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FireModeFeature.class)
public abstract class FireModeCadenceMixin {
    @Inject(method = "getRpm", at = @At("RETURN"), cancellable = true, remap = false)
    private static void pointblankevents$declaredRpm(ItemStack itemStack, @NotNull CallbackInfoReturnable<Integer> cir) {
        // Null or unstamped stacks keep the original rpm; a stamped stack with no spec for its
        // active mode also keeps it, because the return value is replaced only when specOf finds a
        // spec.
        if (itemStack == null || !PBEventFireModes.stamped(itemStack)) return;
        PBEventFireModes.Spec spec = PBEventFireModes.specOf(itemStack, GunItem.getFireModeInstance(itemStack));
        if (spec != null) {
            cir.setReturnValue(spec.rpm());
        }
    }
}

/*
 * Adjusts several GunItem outputs by hooking their returns: the computed inaccuracy is reshaped by
 * SpreadBloomService, and the draw cooldown is scaled by GunStatModifierService. Two injections
 * share inventoryTick and split on the level's f_46443_ flag. When the flag is false, rolled
 * attributes are migrated on the stack. When it is true, the aiming animation controller is
 * retimed. The injections keep no shared state; each works only from the original return value or
 * the ticking stack.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.vicmatskiv.pointblank.client.BiDirectionalInterpolator;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.mixin.accessor.BiDirectionalInterpolatorAccessor;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.bridatro.pointblankevents.service.SpreadBloomService;
import org.bridatro.pointblankevents.util.RolledAttributes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin that applies PBEvent gun stat modifiers to {@link GunItem} outputs.
 */
@Mixin(GunItem.class)
public abstract class GunItemHandlingMixin {

    /**
     * Applies PBEvent's dynamic bullet spread model to Point Blank's adjusted inaccuracy.
     */
    @Inject(method = "adjustInaccuracy", at = @At(value = "RETURN"), cancellable = true, remap = false)
    private void modifyBulletSpread(
            final Player player,
            final ItemStack itemStack,
            final boolean isAiming,
            @NotNull final CallbackInfoReturnable<Double> cir) {

        // A null player is tolerated: clientSide falls back to false and now to 0, so the spread
        // model still receives a value instead of the injection throwing.
        final boolean clientSide = player != null && player.m_9236_().f_46443_;
        final long now = player == null ? 0L : player.m_9236_().m_46467_();
        // The value Point Blank already computed is the input, so the spread model layers on top
        // of its adjustments instead of replacing them.
        cir.setReturnValue(SpreadBloomService.apply(cir.getReturnValue(), player, itemStack, clientSide, now));
    }

    /**
     * Migrates any vanilla weapon rolls on a gun stack into PBEvent's rolled attributes while the
     * stack ticks server-side in an inventory.
     */
    @Inject(method = "inventoryTick", at = @At(value = "RETURN"))
    private void migrateRolledAttributes(
            final ItemStack itemStack,
            @NotNull final Level level,
            final Entity entity,
            final int itemSlot,
            final boolean isSelected,
            final CallbackInfo ci) {

        // Runs when f_46443_ is false, the opposite case from updateDynamicAdsSpeed, so for a
        // given level only one of the two inventoryTick hooks acts.
        if (!level.f_46443_) {
            // Called on every inventory tick, so it is invoked repeatedly on stacks that have
            // already been migrated.
            RolledAttributes.migrateFromVanilla(itemStack);
        }
    }

    /**
     * Applies PBEvent's dynamic ADS speed to the gun's client-side aiming animation controller.
     */
    @Inject(method = "inventoryTick", at = @At(value = "RETURN"))
    private void updateDynamicAdsSpeed(
            final ItemStack itemStack,
            @NotNull final Level level,
            final Entity entity,
            final int itemSlot,
            final boolean isSelected,
            final CallbackInfo ci) {

        // Retiming only happens when the flag is true and the holder is a Player; the pattern
        // variable binds it for the lookups below.
        if (!level.f_46443_ || !(entity instanceof Player player)) {
            return;
        }

        final long newDurationNanos = GunStatModifierService.resolveAdsDurationNanos(player, itemStack);
        // A zero or negative duration means no override, and the controller keeps whatever
        // duration it already has.
        if (newDurationNanos <= 0) {
            return;
        }

        // Identity comparison, not a content check: a stack with equal contents in the other hand
        // does not count as this one.
        final boolean isOffhand = player.m_21206_() == itemStack;
        final GunClientState state = GunClientState.getState(player, itemStack, itemSlot, isOffhand);
        // Without a client state there is no controller to adjust, so the tick is skipped.
        if (state == null) {
            return;
        }

        final Object controller = state.getAnimationController("aiming");
        // The controller is looked up untyped; only BiDirectionalInterpolator instances are
        // retimed, and any other type is left as is.
        if (controller instanceof final BiDirectionalInterpolator interpolator) {
            // The cast succeeds because the accessor interface is mixed into
            // BiDirectionalInterpolator by the accessor mixin.
            final BiDirectionalInterpolatorAccessor accessor =
                    (BiDirectionalInterpolatorAccessor) interpolator;
            // Both fields get the same nanosecond value on every qualifying tick, so the override
            // is reapplied for as long as the gun keeps ticking.
            accessor.setFullDuration(newDurationNanos);
            accessor.setDuration(newDurationNanos);
        }
    }

    /**
     * Applies PBEvent's draw speed multiplier to Point Blank's draw cooldown duration.
     */
    @Inject(method = "getDrawCooldownDuration", at = @At(value = "RETURN"), cancellable = true, remap = false)
    private void modifyDrawSpeed(
            final LivingEntity player,
            final GunClientState state,
            final ItemStack itemStack,
            @NotNull final CallbackInfoReturnable<Long> cir) {

        final long originalCooldown = cir.getReturnValue();
        // The original cooldown is the input, so the draw-speed scaling stacks on whatever Point
        // Blank computed for this entity and state.
        final long modifiedCooldown = GunStatModifierService.applyDrawSpeed(originalCooldown, player, itemStack);
        cir.setReturnValue(modifiedCooldown);
    }
}

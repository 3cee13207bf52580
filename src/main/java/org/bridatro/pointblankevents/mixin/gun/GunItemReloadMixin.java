package org.bridatro.pointblankevents.mixin.gun;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.events.GunReloadEvent;
import org.bridatro.pointblankevents.service.AmmoConsumptionService;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects stat modifications into the reload logic:
 * <ul>
 *   <li>Modifies the max magazine capacity read during reload/canReload.</li>
 *   <li>Modifies the reload cooldown duration.</li>
 *   <li>Adjusts how much reserve ammo a reload consumes.</li>
 *   <li>Fires Pre/Post reload events to allow other mods to interact with or cancel the reload flow.</li>
 * </ul>
 */
@Mixin(value = GunItem.class)
public abstract class GunItemReloadMixin {

    /**
     * Modifies the magazine capacity read from fire modes. This single replacement updates
     * both reload and reload eligibility.
     *
     * @param originalMaxCapacity the default max capacity from the fire mode
     * @param gunStack            the gun stack
     * @param player              the player attempting the reload
     * @param fireModeInstance    the fire mode instance being read
     * @return the modified max capacity
     */
    @ModifyVariable(
            method = {"reloadGun", "canReloadGun"},
            at = @At(value = "STORE", ordinal = 0),
            name = "maxCapacity",
            remap = false
    )
    private int modifyMaxCapacityForReload(
            int originalMaxCapacity,
            ItemStack gunStack,
            Player player,
            FireModeInstance fireModeInstance
    ) {
        // Targets the first store to the local named maxCapacity, so both target methods must keep
        // that local. One multiplier for both keeps reload eligibility and the fill amount in
        // agreement.
        return GunStatModifierService.applyMagSizeMultiplier(originalMaxCapacity, player, gunStack);
    }

    /**
     * Modifies the reload cooldown duration after Pointblank computes it, applying
     * the reload speed scaling.
     */
    @Inject(
            method = "getReloadingCooldownTime",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private void applyReloadSpeedAttribute(
            GunItem.ReloadPhase phase,
            LivingEntity player,
            GunClientState state,
            ItemStack itemStack,
            @NotNull CallbackInfoReturnable<Long> cir
    ) {
        // Scales the final value for every reload phase, after Pointblank has finished its own
        // computation.
        long originalCooldown = cir.getReturnValue();
        long newCooldown = GunStatModifierService.applyReloadSpeed(originalCooldown, player, itemStack);
        cir.setReturnValue(newCooldown);
    }

    /**
     * Fires the {@link GunReloadEvent.Pre} event at the start of {@code reloadGun}.
     * If the event is cancelled, the reload is suppressed.
     */
    @Inject(
            method = "reloadGun",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void onReloadGunPre(
            ItemStack gunStack,
            @Nullable Player player,
            FireModeInstance fireModeInstance,
            @NotNull CallbackInfoReturnable<Integer> cir
    ) {
        // Without a player no events fire and the reload runs unchanged.
        if (player != null) {
            GunReloadEvent.Pre event = new GunReloadEvent.Pre(player, gunStack);
            MinecraftForge.EVENT_BUS.post(event);
            if (event.isCanceled()) {
                // Setting a return value cancels reloadGun, so it reports 0 rounds loaded and the
                // RETURN hook below never runs.
                cir.setReturnValue(0);
            }
        }
    }

    /**
     * When Pointblank clears a drained ammo slot, keeps the rounds left over after
     * charging only the discounted amount.
     */
    @WrapOperation(
            method = "reloadGun",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/core/NonNullList;set(ILjava/lang/Object;)Ljava/lang/Object;"
            )
    )
    private Object keepRefundedRoundsInSlot(
            @NotNull NonNullList<ItemStack> items, int index, Object emptyStack,
            @NotNull Operation<Object> original, ItemStack weapon,
            @Nullable Player player, FireModeInstance fireMode) {
        // Read before the wrapped set, which would replace this stack with the empty one.
        ItemStack consumed = items.get(index);
        int charge = AmmoConsumptionService.chargeFor(consumed.m_41613_(), player, weapon);
        // A charge covering the whole stack keeps Pointblank's behavior of clearing the slot.
        if (charge >= consumed.m_41613_()) {
            return original.call(items, index, emptyStack);
        }
        // Otherwise the set is skipped and the slot keeps this stack, reduced only by the charge.
        // Returning it stands in for the previous element that set would have returned.
        consumed.m_41774_(charge);
        return consumed;
    }

    /**
     * Shrinks the ammo stack by the charged amount instead of the full amount needed.
     */
    @WrapOperation(
            method = "reloadGun",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;shrink(I)V"
            )
    )
    private void chargeDiscountedRounds(
            ItemStack stack, int count, @NotNull Operation<Void> original,
            ItemStack weapon, @Nullable Player player, FireModeInstance fireMode) {
        // Pointblank passes the full amount it needs. Only the charged share is removed, and a
        // null player is handed to chargeFor as is.
        original.call(stack, AmmoConsumptionService.chargeFor(count, player, weapon));
    }

    /**
     * Fires the {@link GunReloadEvent.Post} event after {@code reloadGun} completes,
     * when at least one round was loaded.
     */
    @Inject(
            method = "reloadGun",
            at = @At("RETURN"),
            remap = false
    )
    private void onReloadGunPost(
            ItemStack gunStack,
            @Nullable Player player,
            FireModeInstance fireModeInstance,
            @NotNull CallbackInfoReturnable<Integer> cir
    ) {
        if (player != null) {
            int reloadedAmount = cir.getReturnValue();
            // A reload that loaded nothing posts no Post event.
            if (reloadedAmount > 0) {
                GunReloadEvent.Post event = new GunReloadEvent.Post(player, gunStack, reloadedAmount);
                MinecraftForge.EVENT_BUS.post(event);
            }
        }
    }
}

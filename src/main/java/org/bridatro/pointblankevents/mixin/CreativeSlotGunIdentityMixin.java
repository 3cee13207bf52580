/*
 * After the server applies a creative-mode slot packet, the stack now in that menu slot goes first
 * to UnidentifiedGunService and then, for slots backed by the player's own inventory, to
 * GunStackIdentityService so identity clashes with other stacks are settled.
 */
package org.bridatro.pointblankevents.mixin;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.GunStackIdentityService;
import org.bridatro.pointblankevents.service.UnidentifiedGunService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps copied creative gun stacks from inheriting the source stack's live
 * runtime identity.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class CreativeSlotGunIdentityMixin {

    @Shadow
    public ServerPlayer f_9743_;

    /**
     * TAIL runs after the vanilla handler has placed the copied stack, so both services see the
     * stack the player actually holds.
     */
    @Inject(method = "handleSetCreativeModeSlot", at = @At("TAIL"))
    private void pointblankevents$separateCopiedGunIdentity(
            @NotNull ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        int menuSlot = packet.m_134561_();
        // Packet indices outside the menu's slot list are ignored, since the slot lookup below
        // would fail on them.
        if (menuSlot < 0 || menuSlot >= this.f_9743_.f_36095_.f_38839_.size()) {
            return;
        }

        UnidentifiedGunService.resolveSlot(this.f_9743_, menuSlot);

        Slot slot = this.f_9743_.f_36095_.m_38853_(menuSlot);
        if (slot.f_40218_ == this.f_9743_.m_150109_()) {
            GunStackIdentityService.resolveConflict(this.f_9743_, slot.m_150661_());
        }
    }
}

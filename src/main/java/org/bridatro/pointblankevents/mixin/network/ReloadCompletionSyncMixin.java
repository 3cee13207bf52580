/*
 * Runs at the start of the simplified state sync request's enqueued handling, before the request's
 * own handling proceeds, and tells the combat rule handler whether the sending player's gun is in
 * the reload fire state.
 */
package org.bridatro.pointblankevents.mixin.network;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.network.MainHeldSimplifiedStateSyncRequest;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MainHeldSimplifiedStateSyncRequest.class)
public abstract class ReloadCompletionSyncMixin
{
    @Shadow(remap = false)
    private GunClientState.FireState simplifiedState;

    @Inject(method="handleEnqueued", at=@At("HEAD"), remap=false)
    private void reportReloadStateToCombatRules(Supplier<NetworkEvent.Context> ctx, @NotNull CallbackInfo callback)
    {
        ServerPlayer sender = ctx.get().getSender();
        // No report is made when the network context has no sending player.
        if (sender != null)
        {
            // Passes true only for RELOAD; every other fire state, including null, reports false.
            CombatRuleHandler.notifyClientReloadState(sender, this.simplifiedState == GunClientState.FireState.RELOAD);
        }
    }
}

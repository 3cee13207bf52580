// Stand-in for PointBlank's held-gun state sync: the client reports its gun's simplified fire state to the server.
package com.vicmatskiv.pointblank.network;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import java.util.function.Supplier;

public class MainHeldSimplifiedStateSyncRequest {
    private GunClientState.FireState simplifiedState;

    public MainHeldSimplifiedStateSyncRequest(GunClientState.FireState simplifiedState) {
        this.simplifiedState = simplifiedState;
    }

    public static void encode(MainHeldSimplifiedStateSyncRequest msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.simplifiedState);
    }

    public static MainHeldSimplifiedStateSyncRequest decode(FriendlyByteBuf buf) {
        return new MainHeldSimplifiedStateSyncRequest(buf.m_130066_(GunClientState.FireState.class));
    }

    public static void handle(MainHeldSimplifiedStateSyncRequest msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> msg.handleEnqueued(ctx));
        ctx.get().setPacketHandled(true);
    }

    protected void handleEnqueued(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        if (sender == null) {
            return;
        }
        // A client entering its reload has the server load the gun; the client reports IDLE when it is done.
        ItemStack stack = sender.m_21205_();
        if (simplifiedState == GunClientState.FireState.RELOAD
                && stack.m_41720_() instanceof GunItem gun && GunItem.getFireModeInstance(stack) != null) {
            gun.reloadGun(stack, sender, GunItem.getFireModeInstance(stack));
        }
    }
}

// Stand-in for PointBlank's held-gun state sync: the client reports its gun's simplified fire state to the server.
package com.vicmatskiv.pointblank.network;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public class MainHeldSimplifiedStateSyncRequest {
    private static final Map<ServerPlayer, GunClientState.FireState> STATES = Collections.synchronizedMap(new WeakHashMap<>());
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
        GunClientState.FireState previous = STATES.put(sender, simplifiedState);
        ItemStack stack = sender.m_21205_();
        if (previous == GunClientState.FireState.RELOAD && simplifiedState != previous
                && stack.m_41720_() instanceof GunItem gun && GunItem.getFireModeInstance(stack) != null) {
            gun.reloadGun(stack, sender, GunItem.getFireModeInstance(stack));
        }
    }
}

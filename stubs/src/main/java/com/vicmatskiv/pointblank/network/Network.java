// Stand-in for PointBlank's network channel: carries hit-scan confirmations and held-gun state between the sides.
package com.vicmatskiv.pointblank.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Network {
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel networkChannel = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("pointblank", "main"), () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);

    static {
        networkChannel.registerMessage(0, HitScanFireResponsePacket.class, HitScanFireResponsePacket::encode,
                HitScanFireResponsePacket::decode, HitScanFireResponsePacket::handle);
        networkChannel.registerMessage(1, MainHeldSimplifiedStateSyncRequest.class,
                MainHeldSimplifiedStateSyncRequest::encode, MainHeldSimplifiedStateSyncRequest::decode,
                MainHeldSimplifiedStateSyncRequest::handle);
    }

    private Network() {
    }

    public static void init() {
    }
}

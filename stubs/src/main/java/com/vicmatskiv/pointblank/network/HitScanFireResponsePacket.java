// Stand-in for PointBlank's hit-scan response: tells clients where a shot landed and for how much damage.
package com.vicmatskiv.pointblank.network;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import java.util.function.Supplier;

public record HitScanFireResponsePacket(int shooterId, int slotIndex, int correlationId, Vec3 hitPosition, float damage) {
    public static void encode(HitScanFireResponsePacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.shooterId);
        buf.writeInt(msg.slotIndex);
        buf.writeInt(msg.correlationId);
        buf.writeDouble(msg.hitPosition.f_82479_);
        buf.writeDouble(msg.hitPosition.f_82480_);
        buf.writeDouble(msg.hitPosition.f_82481_);
        buf.writeFloat(msg.damage);
    }

    public static HitScanFireResponsePacket decode(FriendlyByteBuf buf) {
        return new HitScanFireResponsePacket(buf.readInt(), buf.readInt(), buf.readInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat());
    }

    public static void handle(HitScanFireResponsePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.m_91087_();
            Entity shooter = minecraft == null || minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(msg.shooterId);
            if (shooter instanceof LivingEntity living) {
                ItemStack stack = living.m_21205_();
                if (stack.m_41720_() instanceof GunItem) {
                    GunClientState state = GunClientState.getState(living, stack, msg.slotIndex, false);
                    HitResult hit = new BlockHitResult(msg.hitPosition, Direction.UP, BlockPos.m_274446_(msg.hitPosition), false);
                    if (state != null) {
                        state.confirmHitScanTarget(living, stack, hit, msg.damage);
                    }
                }
            }
        });
        context.setPacketHandled(true);
    }
}

// Stand-in for Forge's NetworkHooks: builds the packet that spawns a modded entity on clients.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity);
    }

    /** The spawn packet: in this one-JVM host the client side reads the entity straight from it. */
    public record SpawnEntity(Entity entity) implements Packet<ClientGamePacketListener> {
    }
}

// Stand-in for Forge's PacketDistributor: picks the players a server packet goes to.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    /** The entity itself when it is a player, and every player in the same level (all of them track it here). */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>(PacketDistributor::trackingAndSelf);

    private final Function<T, List<ServerPlayer>> receivers;

    private PacketDistributor(Function<T, List<ServerPlayer>> receivers) {
        this.receivers = receivers;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> receivers.apply(input.get()));
    }

    private static List<ServerPlayer> trackingAndSelf(Entity entity) {
        List<ServerPlayer> players = new ArrayList<>();
        if (entity instanceof ServerPlayer self) {
            players.add(self);
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player != entity && player.m_9236_() == entity.m_9236_()) {
                    players.add(player);
                }
            }
        }
        return players;
    }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /** The players this target currently selects. */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}

// Stand-in for Forge's NetworkEvent: holds the Context a packet handler receives.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.ServerLifecycleHooks;

public class NetworkEvent extends Event {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player for packets to the server, null for packets to the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the receiving side's main thread: the server's queue, or the client thread (now). */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (direction == NetworkDirection.PLAY_TO_SERVER && server != null) {
                CompletableFuture<Void> future = new CompletableFuture<>();
                server.execute(() -> {
                    try {
                        runnable.run();
                        future.complete(null);
                    } catch (RuntimeException | Error e) {
                        future.completeExceptionally(e);
                        throw e;
                    }
                });
                return future;
            }
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}

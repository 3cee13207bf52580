// Stand-in for Forge's SimpleChannel: indexed messages, encoded to a buffer and decoded and handled on the other side of this JVM.
package net.minecraftforge.network.simple;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index out of range: " + index);
        }
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        if (byIndex.putIfAbsent(index, message) != null || byType.putIfAbsent(type, message) != null) {
            throw new IllegalArgumentException("Message " + type.getName() + " or index " + index
                    + " already registered on " + name);
        }
    }

    /** Sends to the players the target selects; their client side is this JVM's client, when there is one. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            if (player instanceof FakePlayer) {
                continue;
            }
            // Unlike Forge, nothing goes over a connection: the message is encoded and decoded at
            // once, the decoded copy is added to the player's sentPackets list (the oldest is
            // dropped past 256), and on a client dist its handler runs right away on the calling
            // thread. Forge's handler runs on the receiving side's network thread.
            Object decoded = roundTrip(message, NetworkDirection.PLAY_TO_CLIENT);
            List<Object> sent = player.f_8906_.sentPackets();
            if (sent.size() >= 256) {
                sent.remove(0);
            }
            sent.add(decoded);
            if (FMLEnvironment.dist.isClient()) {
                handle(decoded, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
            }
        }
    }

    /** Sends from this JVM's client to the server, as the (one) player connected to it. */
    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> players = server == null ? List.of() : server.m_6846_().m_11314_();
        Object decoded = roundTrip(message, NetworkDirection.PLAY_TO_SERVER);
        if (!players.isEmpty()) {
            // The handler's sender is the first player in the server's list, and nothing is
            // handled when there is no server or no player. In Forge the sender is the player
            // whose connection carried the packet.
            handle(decoded, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, players.get(0)));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> Object roundTrip(M message, NetworkDirection sending) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        if (registered.direction().isPresent() && registered.direction().get() != sending) {
            throw new IllegalStateException(message.getClass().getSimpleName() + " cannot be sent " + sending);
        }
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(registered.index());
        registered.encoder().accept(message, new FriendlyByteBuf(raw));
        Message<?> received = byIndex.get((int) raw.readUnsignedByte());
        Object decoded = received.decoder().apply(new FriendlyByteBuf(raw));
        if (raw.isReadable()) {
            LOGGER.warn("{} bytes left over after decoding {} on {}", raw.readableBytes(),
                    message.getClass().getSimpleName(), name);
        }
        raw.release();
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private <M> void handle(Object decoded, NetworkEvent.Context context) {
        Message<M> registered = (Message<M>) byType.get(decoded.getClass());
        registered.handler().accept((M) decoded, () -> context);
    }
}

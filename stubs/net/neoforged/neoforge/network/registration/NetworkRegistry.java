// Stand-in for NeoForge: the registered payloads, and their delivery in this process through their codecs.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NetworkRegistry {
    public enum Direction { TO_CLIENT, TO_SERVER }

    private record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            Direction direction) {}

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable error) {
                return CompletableFuture.failedFuture(error);
            }
        }
    }

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new HashMap<>();
    private static Supplier<? extends Player> clientPlayer;

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            Direction direction) {
        if (ENTRIES.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        ENTRIES.put(type.id(), new Entry<>(type, codec, handler, direction));
    }

    public static void setClientPlayer(Supplier<? extends Player> player) { clientPlayer = player; }

    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Player receiver = target;
        Player local = clientPlayer == null ? null : clientPlayer.get();
        if (local != null && local.getUUID().equals(target.getUUID())) receiver = local;
        deliver(payload, Direction.TO_CLIENT, receiver);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Player local = clientPlayer == null ? null : clientPlayer.get();
        if (local == null) throw new IllegalStateException("No client player is connected");
        ServerPlayer sender = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(local.getUUID());
        if (sender == null) throw new IllegalStateException("Player " + local.getUUID() + " is not on the server");
        deliver(payload, Direction.TO_SERVER, sender);
    }

    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, Direction direction, Player receiver) {
        @SuppressWarnings("unchecked")
        Entry<T> entry = (Entry<T>) ENTRIES.get(payload.type().id());
        if (entry == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered");
        if (entry.direction != direction) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " cannot be sent " + direction);
        }
        // Encodes and decodes through the codec inside this process and calls the handler
        // directly, where NeoForge writes the bytes to the connection and decodes them on the
        // other side.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.registryAccess());
        try {
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            entry.codec.encode(buffer, typed);
            T decoded = entry.codec.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
            }
            entry.handler.handle(decoded, new Context(receiver));
        } finally {
            buffer.release();
        }
    }
}

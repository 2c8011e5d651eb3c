// Stand-in for Forge's SimpleChannel: indexed messages, encoded to bytes and decoded for the other side in this process.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends a message by encoding it behind a one-byte index, then reads that index back and decodes
 * it with the matching registered decoder, all within this process and with no connection between
 * the two sides. Sending looks the message up by class, and receiving looks it up by index.
 */
public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    /** Stand-in plumbing: built by NetworkRegistry.ChannelBuilder.simpleChannel(). */
    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> SimpleChannel.MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /** Server to client: reaches the local client when its player, on the integrated server, is in the target. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftServer server = minecraft.m_91092_();
        // The packet is silently dropped when there is no local player or no integrated server,
        // and the local client is the only possible receiver, whereas Forge sends to every
        // connected client the target covers.
        if (minecraft.f_91074_ == null || server == null) {
            return;
        }
        ServerPlayer receiver = server.m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
        if (receiver != null && target.reaches(receiver)) {
            deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null, minecraft::execute));
        }
    }

    /** Client to server: handled by the integrated server, with the local player's ServerPlayer as sender. */
    public <MSG> void sendToServer(MSG message) {
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftServer server = minecraft.m_91092_();
        if (minecraft.f_91074_ == null || server == null) {
            return;
        }
        ServerPlayer sender = server.m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender, server::execute));
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkEvent.Context context) {
        Message<MSG> sent = (Message<MSG>) byType.get(message.getClass());
        if (sent == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeByte(sent.index());
        sent.encoder().accept(message, buffer);
        Message<Object> received = (Message<Object>) byIndex.get((int) buffer.readUnsignedByte());
        if (received.direction() != context.getDirection()) {
            throw new IllegalStateException("Message " + received.type().getName() + " is registered for " + received.direction()
                    + " but was sent " + context.getDirection());
        }
        received.consumer().accept(received.decoder().apply(buffer), () -> context);
    }

    private void register(Message<?> message) {
        byType.put(message.type(), message);
        byIndex.put(message.index(), message);
    }

    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<MSG> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public SimpleChannel.MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public SimpleChannel.MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread; the packet counts as handled. */
        public SimpleChannel.MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.register(new Message<>(index, type, direction, encoder, decoder, consumer));
        }
    }
}

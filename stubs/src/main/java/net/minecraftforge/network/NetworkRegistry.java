// Stand-in for Forge's NetworkRegistry: builds named play channels.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Builds a SimpleChannel and checks, once at build time, that both accepted-version predicates
 * pass the channel's own version; a mismatch throws IllegalStateException here, whereas Forge
 * rejects mismatches when a connection is made.
 */
public class NetworkRegistry {
    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> networkProtocolVersion;
        private Predicate<String> clientAcceptedVersions;
        private Predicate<String> serverAcceptedVersions;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static NetworkRegistry.ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public NetworkRegistry.ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            networkProtocolVersion = version;
            return this;
        }

        public NetworkRegistry.ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            clientAcceptedVersions = accepted;
            return this;
        }

        public NetworkRegistry.ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            serverAcceptedVersions = accepted;
            return this;
        }

        /** Client and server are the same process, so the version handshake is done here, once. */
        public SimpleChannel simpleChannel() {
            String version = networkProtocolVersion.get();
            if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
                throw new IllegalStateException("Channel " + name + " rejects its own protocol version " + version);
            }
            return new SimpleChannel(name);
        }
    }
}

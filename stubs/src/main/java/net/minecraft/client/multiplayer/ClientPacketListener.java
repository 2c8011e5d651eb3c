// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server, holding what the server told it at login.
package net.minecraft.client.multiplayer;

import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {
    private final FeatureFlagSet enabledFeatures;

    public ClientPacketListener(FeatureFlagSet enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    /** enabledFeatures: the feature flags the server enabled. */
    public FeatureFlagSet m_247016_() {
        return enabledFeatures;
    }
}

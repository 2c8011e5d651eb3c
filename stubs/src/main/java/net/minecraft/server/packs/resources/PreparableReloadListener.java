// Stand-in for Minecraft's PreparableReloadListener: something that reloads from the resources when data packs reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /**
     * Reloads from the manager, there and then (the stand-in's one-step form of the game's staged reload, which
     * prepares off-thread and applies on the server thread).
     */
    void reload(ResourceManager resourceManager);
}

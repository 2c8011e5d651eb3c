// Stand-in for Minecraft's HolderLookup: its Provider is the registry look-up RegistryAccess offers.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}

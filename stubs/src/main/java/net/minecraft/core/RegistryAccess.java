// Stand-in for Minecraft's RegistryAccess: finds the stand-in's registries by key (new RegistryAccess() {} is a full one).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.ForgeRegistry;

public interface RegistryAccess extends HolderLookup.Provider {
    /** registryOrThrow */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return ForgeRegistry.get((ResourceKey) key);
    }
}

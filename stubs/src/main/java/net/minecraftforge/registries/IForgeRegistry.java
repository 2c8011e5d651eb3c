// Stand-in for Forge's IForgeRegistry: id <-> value look-ups of one registry (unknown ids and values find nothing).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);

    ResourceLocation getKey(V value);

    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();

    Optional<Holder<V>> getHolder(ResourceLocation key);

    /** The registry holder of a registered value (the value's own holder, as Item.builtInRegistryHolder). */
    Holder.Reference<V> getDelegateOrThrow(V value);
}

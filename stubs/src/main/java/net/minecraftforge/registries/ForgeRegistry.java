// Stand-in for Forge's ForgeRegistry: the one registry class, serving both Forge and vanilla (RegistryAccess) look-ups.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private static final Map<ResourceLocation, ForgeRegistry<?>> REGISTRIES = new HashMap<>();

    private final ResourceKey<? extends Registry<V>> key;
    private final Map<ResourceLocation, Holder.Reference<V>> entries = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> ids = new IdentityHashMap<>();
    private final Set<TagKey<V>> tags = new LinkedHashSet<>();

    private ForgeRegistry(ResourceKey<? extends Registry<V>> key) {
        this.key = key;
    }

    /** The registry with this key, created (with its vanilla entries) on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> get(ResourceKey<? extends Registry<V>> key) {
        ForgeRegistry<V> registry = (ForgeRegistry<V>) REGISTRIES.get(key.m_135782_());
        if (registry == null) {
            registry = new ForgeRegistry<>(key);
            REGISTRIES.put(key.m_135782_(), registry);
            VanillaEntries.fill(registry);
        }
        return registry;
    }

    /** The registry's name, e.g. minecraft:item. */
    public ResourceLocation name() {
        return key.m_135782_();
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        if (entries.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + name());
        }
        entries.put(id, new Holder.Reference<>(value));
        ids.put(value, id);
    }

    /** Stand-in plumbing: defines a tag of this registry holding the given entries. */
    public synchronized void bindTag(ResourceLocation tag, List<ResourceLocation> members) {
        TagKey<V> tagKey = new TagKey<>(key, tag);
        tags.add(tagKey);
        for (ResourceLocation member : members) {
            entries.get(member).bindTag(tagKey);
        }
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return ids.get(value);
    }

    @Override
    public synchronized V getValue(ResourceLocation id) {
        Holder.Reference<V> holder = entries.get(id);
        // An unknown id gives null here, unlike Forge, whose defaulted registries such as items
        // and blocks give their default entry, air.
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return entries.containsKey(id);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(entries.keySet()));
    }

    @Override
    public synchronized Collection<V> getValues() {
        return entries.values().stream().map(Holder.Reference::m_203334_).toList();
    }

    @Override
    public synchronized Optional<Holder<V>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(entries.get(id));
    }

    @Override
    public synchronized Holder.Reference<V> getDelegateOrThrow(V value) {
        ResourceLocation id = ids.get(value);
        if (id == null) {
            throw new IllegalArgumentException("Value " + value + " is not registered in " + name());
        }
        return entries.get(id);
    }

    @Override
    public synchronized Stream<TagKey<V>> m_203613_() {
        return List.copyOf(tags).stream();
    }
}

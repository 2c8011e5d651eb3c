// Stand-in for Minecraft's ResourceManager: the files of the selected packs, looked up by id.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /**
     * listResources: every file under <namespace>/<folder>/ (at any depth) whose id passes the filter, by id
     * (namespace:folder/...), each from the highest-priority pack that has it, sorted by id.
     */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);

    /** getNamespaces: the namespaces the packs have files in. */
    Set<String> m_7187_();

    /** getResourceStack: the file of that id from every pack that has it, lowest priority first. */
    List<Resource> m_213829_(ResourceLocation location);
}

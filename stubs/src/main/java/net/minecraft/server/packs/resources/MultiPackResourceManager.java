// Stand-in for Minecraft's MultiPackResourceManager: a resource manager over packs, later packs overriding earlier ones.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;

/**
 * Looks up files straight from each pack's root folders, walking the packs in order so that a
 * later pack's file replaces an earlier one's for the same id. Unlike Minecraft, which hides lower
 * packs' files matched by a "filter" section in a pack's pack.mcmeta, this stub ignores such
 * filters and keeps every matching file.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final List<Pack> packs;

    /** The packs' files of the type (data/ or assets/), the last pack taking priority. */
    public MultiPackResourceManager(PackType type, List<Pack> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Pack pack : packs) {
            for (Path root : pack.roots()) {
                Path typeRoot = root.resolve(type.m_10305_());
                for (Path namespaceRoot : children(typeRoot)) {
                    String namespace = namespaceRoot.getFileName().toString().replace("/", "");
                    Path folderRoot = namespaceRoot.resolve(folder);
                    if (!Files.isDirectory(folderRoot)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(folderRoot)) {
                        files.filter(Files::isRegularFile).forEach(file -> {
                            String path = folder + "/" + relative(folderRoot, file);
                            ResourceLocation id = ResourceLocation.m_214293_(namespace, path);
                            if (id != null && filter.test(id)) {
                                found.put(id, new Resource(pack.m_10446_(), file));
                            }
                        });
                    } catch (IOException exception) {
                        throw new UncheckedIOException(exception);
                    }
                }
            }
        }
        return found;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        List<Resource> stack = m_213829_(location);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public Set<String> m_7187_() {
        Set<String> namespaces = new TreeSet<>();
        for (Pack pack : packs) {
            for (Path root : pack.roots()) {
                for (Path namespaceRoot : children(root.resolve(type.m_10305_()))) {
                    namespaces.add(namespaceRoot.getFileName().toString().replace("/", ""));
                }
            }
        }
        return namespaces;
    }

    @Override
    public List<Resource> m_213829_(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (Pack pack : packs) {
            for (Path root : pack.roots()) {
                Path file = root.resolve(type.m_10305_()).resolve(location.m_135827_()).resolve(location.m_135815_());
                if (Files.isRegularFile(file)) {
                    stack.add(new Resource(pack.m_10446_(), file));
                }
            }
        }
        return stack;
    }

    private static List<Path> children(Path directory) {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(directory)) {
            return children.filter(Files::isDirectory).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static String relative(Path base, Path file) {
        StringBuilder path = new StringBuilder();
        for (Path part : base.relativize(file)) {
            if (path.length() > 0) {
                path.append('/');
            }
            path.append(part.toString().replace("/", ""));
        }
        return path.toString();
    }
}

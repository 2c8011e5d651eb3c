// Stand-in for Minecraft's PackRepository: the packs available (built-in ones and the folders of a packs folder) and those selected.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

public class PackRepository {
    private final PackType type;
    private final Path folder;
    private final List<Pack> builtIn;
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    /**
     * The built-in packs and, as file/<name>, every folder with a pack.mcmeta in the packs folder; all of them start
     * selected, as packs do in a new world (stand-in plumbing constructor).
     */
    public PackRepository(PackType type, Path folder, List<Pack> builtIn) {
        this.type = type;
        this.folder = folder;
        this.builtIn = List.copyOf(builtIn);
        m_10506_();
        m_10509_(m_10514_());
    }

    /** The game's built-in vanilla pack, and a pack per loaded mod (mod:<id>) over the classpath's files of the type. */
    public static List<Pack> builtInPacks(PackType type) {
        List<Pack> packs = new ArrayList<>();
        packs.add(new Pack("vanilla", true, true, PackCompatibility.COMPATIBLE, List.of()));
        List<Path> roots = classpathRoots(type);
        for (IModInfo mod : ModList.get().getMods()) {
            if (!mod.getModId().equals("minecraft") && !mod.getModId().equals("forge")) {
                packs.add(new Pack("mod:" + mod.getModId(), true, false, PackCompatibility.COMPATIBLE, roots));
            }
        }
        return packs;
    }

    /** reload: scans the packs again; selected packs that are gone are dropped. */
    public void m_10506_() {
        Map<String, Pack> packs = new LinkedHashMap<>();
        builtIn.forEach(pack -> packs.put(pack.m_10446_(), pack));
        for (Path directory : packFolders()) {
            PackCompatibility compatibility = readCompatibility(directory.resolve("pack.mcmeta"));
            if (compatibility != null) {
                String id = "file/" + directory.getFileName();
                packs.put(id, new Pack(id, false, false, compatibility, List.of(directory)));
            }
        }
        available = packs;
        m_10509_(m_10523_());
    }

    /** getAvailableIds. */
    public Collection<String> m_10514_() {
        return List.copyOf(available.keySet());
    }

    /** getSelectedIds: lowest priority first. */
    public Collection<String> m_10523_() {
        return selected.stream().map(Pack::m_10446_).toList();
    }

    /** getSelectedPacks: lowest priority first. */
    public Collection<Pack> m_10524_() {
        return selected;
    }

    /** setSelected: the available packs among the ids, in that order, with any required pack missing put first. */
    public void m_10509_(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !packs.contains(pack)) {
                packs.add(pack);
            }
        }
        int bottom = 0;
        for (Pack pack : available.values()) {
            if (pack.m_10449_() && !packs.contains(pack)) {
                packs.add(bottom++, pack);
            }
        }
        selected = Collections.unmodifiableList(packs);
    }

    /** addPack: selects an available pack on top; false when it is unknown or already selected. */
    public boolean m_275855_(String id) {
        Pack pack = available.get(id);
        if (pack == null || selected.contains(pack)) {
            return false;
        }
        List<Pack> packs = new ArrayList<>(selected);
        packs.add(pack);
        selected = Collections.unmodifiableList(packs);
        return true;
    }

    /** A resource manager over the selected packs (stand-in plumbing; the game opens the packs for its reload). */
    public ResourceManager openResourceManager() {
        return new MultiPackResourceManager(type, selected);
    }

    private List<Path> packFolders() {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(folder)) {
            return children.filter(Files::isDirectory).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The compatibility of the pack_format in pack.mcmeta; null (not a pack) when the file is missing or unreadable. */
    private static PackCompatibility readCompatibility(Path metadata) {
        if (!Files.isRegularFile(metadata)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(metadata, StandardCharsets.UTF_8)) {
            JsonObject pack = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
            return PackCompatibility.m_143882_(pack.get("pack_format").getAsInt());
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /** The classpath folders (or jar roots) holding the type's folder (data/ or assets/), first on the classpath last. */
    private static List<Path> classpathRoots(PackType type) {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(PackRepository.class.getClassLoader().getResources(type.m_10305_()))) {
                URI uri = url.toURI();
                Path directory;
                if (uri.getScheme().equals("jar")) {
                    FileSystem jar;
                    try {
                        jar = FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException exception) {
                        jar = FileSystems.newFileSystem(uri, Map.of());
                    }
                    directory = jar.provider().getPath(uri);
                } else {
                    directory = Path.of(uri);
                }
                roots.add(0, directory.getParent());
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return roots;
    }
}

// Stand-in for Minecraft's Pack: a data or resource pack known to a repository, by id, with the folders holding its files.
package net.minecraft.server.packs.repository;

import java.nio.file.Path;
import java.util.List;

public class Pack {
    private final String id;
    private final boolean required;
    private final boolean fixedPosition;
    private final PackCompatibility compatibility;
    private final List<Path> roots;

    /**
     * A pack whose files are under the roots (each holding data/ or assets/); a required pack is always selected, a
     * fixed-position one cannot be moved in the pack order (stand-in plumbing constructor).
     */
    public Pack(String id, boolean required, boolean fixedPosition, PackCompatibility compatibility, List<Path> roots) {
        this.id = id;
        this.required = required;
        this.fixedPosition = fixedPosition;
        this.compatibility = compatibility;
        this.roots = List.copyOf(roots);
    }

    /** getCompatibility. */
    public PackCompatibility m_10443_() {
        return compatibility;
    }

    /** getId. */
    public String m_10446_() {
        return id;
    }

    /** isRequired. */
    public boolean m_10449_() {
        return required;
    }

    /** isFixedPosition. */
    public boolean m_10450_() {
        return fixedPosition;
    }

    /** The folders holding the pack's files, lowest priority first (stand-in plumbing for the resource manager). */
    public List<Path> roots() {
        return roots;
    }
}

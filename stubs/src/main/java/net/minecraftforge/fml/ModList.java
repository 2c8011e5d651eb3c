// Stand-in for Forge's ModList: the loaded mods (minecraft, forge and every @Mod class ModLoader loaded).
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<IModInfo> mods = new CopyOnWriteArrayList<>();

    private ModList() {
        add("minecraft");
        add("forge");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(info -> info.getModId().equals(modId));
    }

    public List<IModInfo> getMods() {
        return List.copyOf(mods);
    }

    /** Stand-in plumbing: records a loaded mod id (ModLoader calls it; the launcher for the Curios API stand-in). */
    public void add(String modId) {
        mods.add(() -> modId);
    }
}

// Stand-in for the host (Minecraft) type net.minecraft.world.level.storage.LevelResource: only the members the mod calls.
package net.minecraft.world.level.storage;

/**
 * A named location inside a world folder; MinecraftServer.m_129843_ resolves it against the world folder.
 */
public final class LevelResource {
    /** DATAPACK_DIR: the world's data packs folder. */
    public static final LevelResource f_78180_ = new LevelResource("datapacks");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** The folder name relative to the world folder; for the stand-in MinecraftServer.m_129843_ only (the mod never calls it). */
    public String id() {
        return id;
    }
}

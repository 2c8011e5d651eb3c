// Stand-in for Minecraft's LevelResource: a named location inside a world folder (MinecraftServer.m_129843_ resolves it).
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** DATAPACK_DIR: the world's data packs folder. */
    public static final LevelResource f_78180_ = new LevelResource("datapacks");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** The folder name relative to the world folder (stand-in plumbing for MinecraftServer.m_129843_). */
    public String id() {
        return id;
    }
}

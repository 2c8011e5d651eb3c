// Stand-in for Minecraft's PlayerDataStorage: each player's save data, in <world>/playerdata/<uuid>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerDataStorage.class);

    private final File playerDir;

    /** The storage of the world folder's playerdata folder (stand-in plumbing constructor). */
    public PlayerDataStorage(Path worldFolder) {
        this.playerDir = worldFolder.resolve("playerdata").toFile();
    }

    /** save: writes the player's data to a temporary file, then puts it in place; a failure is logged. */
    public void m_78433_(Player player) {
        try {
            Files.createDirectories(playerDir.toPath());
            File temporary = File.createTempFile(player.m_20148_() + "-", ".dat", playerDir);
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), temporary);
            Files.move(temporary.toPath(), new File(playerDir, player.m_20148_() + ".dat").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Failed to save player data for {}", player.m_36316_().getName(), failure);
        }
    }

    /** load: reads the player's saved data into it and returns it; null when there is none (or it is unreadable). */
    public CompoundTag m_78435_(Player player) {
        File file = new File(playerDir, player.m_20148_() + ".dat");
        if (!file.isFile()) {
            return null;
        }
        try {
            CompoundTag tag = NbtIo.m_128937_(file);
            player.m_20258_(tag);
            return tag;
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Failed to load player data for {}", player.m_36316_().getName(), failure);
            return null;
        }
    }
}

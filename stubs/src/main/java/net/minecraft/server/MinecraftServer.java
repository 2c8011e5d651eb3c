// Stand-in for Minecraft's MinecraftServer: the integrated server of one world folder - its level, players, data packs, ticks and tasks.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    /**
     * The data reload listeners, run in order on every reload (stand-in plumbing: whoever starts the server fills it
     * from Forge's AddReloadListenerEvent, which the game posts for each reload).
     */
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();

    private final Path serverDirectory;
    private final Path worldFolder;
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    private final PackRepository packRepository;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld;
    private int tickCount;

    /**
     * The server of the game folder's world (<folder>/world, as a dedicated server names it), on the calling thread
     * (the main thread); its data packs are the world's datapacks folder's plus the built-in ones, all selected.
     * Nothing is loaded until reloadResources.
     */
    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.worldFolder = serverDirectory.resolve("world");
        this.packRepository = new PackRepository(PackType.SERVER_DATA, m_129843_(LevelResource.f_78180_),
                PackRepository.builtInPacks(PackType.SERVER_DATA));
        this.overworld = new ServerLevel(this, Level.f_46428_);
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getServerDirectory: the game folder. */
    public File m_6237_() {
        return serverDirectory.toFile();
    }

    /** getWorldPath: the named location inside the world folder. */
    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.id());
    }

    /** registryAccess. */
    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    /**
     * reloadResources: selects the packs, runs every reload listener over their files, then syncs the players (Forge's
     * OnDatapackSyncEvent); if a listener throws, the selection stays as it was and the future fails with that.
     */
    public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
        Collection<String> previous = packRepository.m_10523_();
        try {
            packRepository.m_10509_(selectedIds);
            ResourceManager resources = packRepository.openResourceManager();
            for (PreparableReloadListener listener : List.copyOf(reloadListeners)) {
                listener.reload(resources);
            }
        } catch (RuntimeException exception) {
            packRepository.m_10509_(previous);
            return CompletableFuture.failedFuture(exception);
        }
        playerList.reloadResources();
        return CompletableFuture.completedFuture(null);
    }

    /** getPackRepository. */
    public PackRepository m_129891_() {
        return packRepository;
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getPlayerCount. */
    public int m_7416_() {
        return playerList.m_11309_();
    }

    /** getTickCount. */
    public int m_129921_() {
        return tickCount;
    }

    /** Runs the task now when called on the server thread, else queues it for the next tick or runAllTasks. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks (stand-in plumbing; the game runs them between ticks). */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * One server tick, as the game's tickServer: queued tasks, Forge's ServerTickEvent START, the level (its entities,
     * players with their PlayerTickEvents), ServerTickEvent END (stand-in plumbing name).
     */
    public void tickServer() {
        runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        overworld.m_8793_(() -> true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}

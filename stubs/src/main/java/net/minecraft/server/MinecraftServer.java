// Stand-in for Minecraft's MinecraftServer: the integrated server of one world folder - its level, players, data packs, commands, ticks and tasks.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer extends BlockableEventLoop {
    private final Path serverDirectory;
    private final Path worldFolder;
    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    private final PackRepository packRepository;
    private final PlayerList playerList;
    private final ServerLevel overworld;
    /** The command tree; none until the first data load. */
    private Commands commands;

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
        this.playerList = new PlayerList(this, new PlayerDataStorage(worldFolder));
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
     * reloadResources: selects the packs and loads their data as the game's ReloadableServerResources does - a new
     * command tree (Forge's RegisterCommandsEvent), the reload listeners (Forge's loot modifier manager, then those of
     * AddReloadListenerEvent) run over the packs' files - then uses the new commands and syncs the players (Forge's
     * OnDatapackSyncEvent); if a listener throws, the selection and commands stay as they were and the future fails.
     */
    public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
        Collection<String> previous = packRepository.m_10523_();
        Commands reloaded;
        try {
            packRepository.m_10509_(selectedIds);
            ResourceManager resources = packRepository.openResourceManager();
            reloaded = new Commands();
            AddReloadListenerEvent event = new AddReloadListenerEvent();
            event.addListener(new LootModifierManager());
            MinecraftForge.EVENT_BUS.post(event);
            for (PreparableReloadListener listener : event.getListeners()) {
                listener.reload(resources);
            }
        } catch (RuntimeException exception) {
            packRepository.m_10509_(previous);
            return CompletableFuture.failedFuture(exception);
        }
        commands = reloaded;
        playerList.reloadResources();
        return CompletableFuture.completedFuture(null);
    }

    /** getCommands: the command tree of the last data load. */
    public Commands m_129892_() {
        return commands;
    }

    /**
     * initServer, as the integrated server starts: the world's selected data packs are loaded (the game loads them
     * just before), then Forge's ServerAboutToStartEvent.
     */
    public boolean m_7038_() {
        m_129861_(packRepository.m_10523_()).join();
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        return true;
    }

    /**
     * stopServer, with Forge's events around it: ServerStoppingEvent, the players logged out and saved, then
     * ServerStoppedEvent.
     */
    public void m_7041_() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            playerList.m_11286_(player);
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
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

    /**
     * One server tick, as the game's tickServer: queued tasks, Forge's ServerTickEvent START, the level (its entities,
     * players with their PlayerTickEvents), ServerTickEvent END (stand-in plumbing name).
     */
    public void tickServer() {
        runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.m_8793_(() -> true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}

// Stand-in for Minecraft's client (the Minecraft singleton): shows screens, holds the HUD, options, input, sounds, particles and client resources, and runs client tasks on the main thread.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;

    /** particleEngine */
    public final ParticleEngine f_91061_ = new ParticleEngine(this);
    /** font */
    public final Font f_91062_ = new Font();
    /** gui (the HUD) */
    public final Gui f_91065_;
    /** options */
    public Options f_91066_;
    /** keyboardHandler */
    public final KeyboardHandler f_91068_;
    /** gameDirectory */
    public final File f_91069_;
    /** level: null until a world is joined */
    public ClientLevel f_91073_;
    /** player: null until a player logs in */
    public LocalPlayer f_91074_;
    /** screen: the open screen, or null */
    public Screen f_91080_;
    private final Window window = new Window(427, 240);
    private final SoundManager soundManager = new SoundManager();
    /** Renders the other players (the stand-in has no entity render dispatcher). */
    private final LivingEntityRenderer playerRenderer = new LivingEntityRenderer() {
    };
    private final PackRepository resourcePackRepository;
    private ResourceManager resourceManager;
    private MinecraftServer singleplayerServer;

    /**
     * The client of the game directory, on the calling (main) thread; it becomes the instance. As
     * in the game, it is made once the mods are loaded: the mods' key mappings are registered and
     * the resource packs (the built-in ones, the mods' and those selected in options.txt from the
     * resourcepacks folder) are loaded.
     */
    public Minecraft(File gameDirectory) {
        instance = this;
        this.f_91069_ = gameDirectory;
        this.f_91065_ = new ForgeGui(this);
        this.f_91068_ = new KeyboardHandler(this);
        this.f_91066_ = new Options(gameDirectory);
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent(f_91066_));
        this.resourcePackRepository = new PackRepository(PackType.CLIENT_RESOURCES,
                new File(gameDirectory, "resourcepacks").toPath(), PackRepository.builtInPacks(PackType.CLIENT_RESOURCES));
        resourcePackRepository.m_10509_(f_91066_.f_92117_);
        reloadResources();
    }

    /** getInstance: the client, created on first use with the game directory "run". */
    public static Minecraft m_91087_() {
        if (instance == null) {
            new Minecraft(new File("run"));
        }
        return instance;
    }

    /** setScreen: the old screen is told it was removed; the new one is initialised at the window's GUI-scaled size. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old) {
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getResourcePackRepository */
    public PackRepository m_91099_() {
        return resourcePackRepository;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** reloadResourcePacks: reloads the selected packs at once; the future is already complete (or failed). */
    public CompletableFuture<Void> m_91391_() {
        try {
            reloadResources();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    /** getConnection: the player's connection, null while no player is logged in. */
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    /** getSingleplayerServer: the integrated server, or null. */
    public MinecraftServer m_91092_() {
        return singleplayerServer;
    }

    /** Sets the integrated server this client plays on, or null (stand-in plumbing for starting a world). */
    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** tick: queued tasks, the HUD, the open screen and sounds, between the START and END client tick events. */
    public void m_91398_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        runAllTasks();
        f_91065_.m_193832_(false);
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        soundManager.m_120389_(false);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** clearLevel: the player logs out (ClientPlayerNetworkEvent.LoggingOut), the player, level and integrated server are dropped and the screen is shown. */
    public void m_91320_(Screen screen) {
        if (f_91074_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        f_91074_ = null;
        f_91073_ = null;
        singleplayerServer = null;
        m_91152_(screen);
    }

    /**
     * Draws one frame, the other players of the world (nothing drawn), the HUD while in a world
     * and then the open screen, with the mouse at the position; returns the strings it drew
     * (stand-in plumbing for "the text the screen draws").
     */
    public List<String> renderFrame(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        if (f_91073_ != null) {
            for (Entity entity : f_91073_.entities()) {
                if (entity instanceof Player player && player != f_91074_) {
                    playerRenderer.render(player, 0.0F, 0.0F, graphics.m_280168_(), null, 0xF000F0);
                }
            }
            f_91065_.m_280421_(graphics, 0.0F);
        }
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, mouseX, mouseY, 0.0F);
        }
        return graphics.drawnStrings();
    }

    /** Rescans the packs and reads the selected ones' files, sounds.json included. */
    private void reloadResources() {
        resourcePackRepository.m_10506_();
        resourceManager = resourcePackRepository.openResourceManager();
        soundManager.loadSoundEvents(resourceManager);
    }
}

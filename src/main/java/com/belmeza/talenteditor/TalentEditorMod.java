/*
 * Entry point that builds the shared service singletons as static fields and wires the mod into
 * Forge's two event buses. Field initialisers run once, when the class loads, and every other
 * class reaches these services through the static fields. The constructor registers the item,
 * creative tab and loot modifier registries on the mod bus and attaches the lifecycle listeners.
 * Common setup then registers the network channel and the Curios item. Each server data reload
 * gets a fresh definition reload listener, and each command registration pass adds the mod's
 * commands.
 */
package com.belmeza.talenteditor;

import com.belmeza.talenteditor.client.ClientCreativeItems;
import com.belmeza.talenteditor.command.TalentEditorCommands;
import com.belmeza.talenteditor.compat.CuriosIntegration;
import com.belmeza.talenteditor.compile.TalentCompiler;
import com.belmeza.talenteditor.counter.CounterEventService;
import com.belmeza.talenteditor.draw.TalentDrawService;
import com.belmeza.talenteditor.editor.DefinitionService;
import com.belmeza.talenteditor.editor.EditorPackStorage;
import com.belmeza.talenteditor.item.ModCreativeTabs;
import com.belmeza.talenteditor.item.ModItems;
import com.belmeza.talenteditor.loot.ModLootModifiers;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.player.PlayerTalentData;
import com.belmeza.talenteditor.reload.DefinitionReloadListener;
import com.belmeza.talenteditor.resource.ClientResourceStatusTracker;
import com.belmeza.talenteditor.runtime.ItemSubmissionService;
import com.belmeza.talenteditor.runtime.SnapshotRepository;
import com.belmeza.talenteditor.runtime.TalentPresentationService;
import com.belmeza.talenteditor.runtime.TalentTriggerService;
import com.belmeza.talenteditor.settings.EditorSettingsService;
import com.belmeza.talenteditor.synthesis.TalentSynthesisService;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(TalentEditorMod.MOD_ID)
public final class TalentEditorMod {
    public static final String MOD_ID = "talent_editor";

    public static final Logger LOGGER = LogUtils.getLogger();
    public static final TalentCompiler COMPILER = TalentCompiler.withBuiltins();
    public static final SnapshotRepository SNAPSHOTS = new SnapshotRepository();
    public static final EditorPackStorage EDITOR_PACK = new EditorPackStorage();
    /**
     * Static initialisers run in textual order, so this line must stay below COMPILER, SNAPSHOTS
     * and EDITOR_PACK; moved above them, it would receive nulls.
     */
    public static final DefinitionService DEFINITIONS = new DefinitionService(COMPILER, SNAPSHOTS, EDITOR_PACK);
    public static final TalentDrawService DRAWS = new TalentDrawService();
    public static final TalentSynthesisService SYNTHESES = new TalentSynthesisService();
    public static final CounterEventService COUNTERS = new CounterEventService();
    public static final TalentTriggerService TRIGGERS = new TalentTriggerService();
    public static final TalentPresentationService PRESENTATIONS = new TalentPresentationService();
    public static final ItemSubmissionService SUBMISSIONS = new ItemSubmissionService();
    public static final ClientResourceStatusTracker CLIENT_RESOURCES = new ClientResourceStatusTracker();
    /**
     * Shares the same EDITOR_PACK instance that DEFINITIONS uses, so both services read and write
     * one pack storage.
     */
    public static final EditorSettingsService SETTINGS = new EditorSettingsService(EDITOR_PACK);

    public TalentEditorMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.ITEMS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModLootModifiers.REGISTER.register(modBus);
        modBus.addListener(this::commonSetup);
        modBus.addListener(this::registerCapabilities);
        modBus.addListener(this::addCreativeTabItems);
        MinecraftForge.EVENT_BUS.addListener(this::addReloadListeners);
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers these calls until after the parallel setup phase and runs them on the
        // main thread.
        event.enqueueWork(() -> {
            EditorNetwork.register();
            CuriosIntegration.registerConfiguredItem();
        });
    }

    private void registerCapabilities(final RegisterCapabilitiesEvent event) {
        event.register(PlayerTalentData.class);
    }

    private void addCreativeTabItems(final BuildCreativeModeTabContentsEvent event) {
        // The event fires once per creative tab, so items are added only when the mod's own tab is
        // being built.
        if (event.getTabKey().equals(ModCreativeTabs.KEY)) ClientCreativeItems.addTo(event);
    }

    private void addReloadListeners(final AddReloadListenerEvent event) {
        // A new listener is created for each AddReloadListenerEvent, but each one wraps the same
        // DEFINITIONS service, so every reload feeds the same definitions.
        event.addListener(new DefinitionReloadListener(DEFINITIONS));
    }

    private void registerCommands(final RegisterCommandsEvent event) {
        TalentEditorCommands.register(event.getDispatcher());
    }
}

/*
 * Ties the settings store to the Forge server lifecycle. Before the server starts, settings are
 * initialized for that server, and if a talent_editor_generated folder exists under the data packs
 * root, the editor pack is asked to be selected. Once the server has stopped, the settings are
 * cleared.
 */
package com.belmeza.talenteditor.settings;

import com.belmeza.talenteditor.TalentEditorMod;

import java.nio.file.Files;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "talent_editor",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class EditorServerEvents {
    private EditorServerEvents() {
    }

    @SubscribeEvent
    public static void serverAboutToStart(ServerAboutToStartEvent event) {
        TalentEditorMod.SETTINGS.initializeServer(event.getServer());
        // Without the generated directory there is no pack to enable, so selection is skipped
        // entirely.
        if (!Files.isDirectory(TalentEditorMod.EDITOR_PACK.datapacksRoot(event.getServer())
                .resolve("talent_editor_generated"))) return;
        // Failures are handled in two places: exceptions thrown while starting ensureSelected are
        // caught below, and asynchronous failures reach whenComplete. Both are only logged, so
        // server startup goes on.
        try {
            TalentEditorMod.EDITOR_PACK.ensureSelected(event.getServer()).whenComplete((ignored, failure) -> {
                if (failure != null) {
                    TalentEditorMod.LOGGER.error(
                            "Could not enable the generated talent editor data pack",
                            failure
                    );
                }
            });
        } catch (Exception exception) {
            TalentEditorMod.LOGGER.error("Could not enable the generated talent editor data pack", exception);
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Runs after shutdown, so server-bound settings do not carry over to the next server
        // started in the same process.
        TalentEditorMod.SETTINGS.clearServer();
    }
}

/*
 * Registers the client's two key mappings and its HUD resource overlay on the mod event bus, only
 * on the physical client. The overlay itself is drawn by ClientForgeEvents.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.TalentEditorMod;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = TalentEditorMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    // GLFW key codes: 297 is F8, 74 is J
    public static final KeyMapping OPEN_EDITOR = new KeyMapping("key.talent_editor.open", InputConstants.Type.KEYSYM,
            297, "key.categories.talent_editor");
    public static final KeyMapping OPEN_TALENT_BOOK = new KeyMapping("key.talent_editor.open_book",
            InputConstants.Type.KEYSYM, 74, "key.categories.talent_editor");

    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_EDITOR);
        event.register(OPEN_TALENT_BOOK);
    }

    @SubscribeEvent
    public static void registerGuiOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above all other overlays, so the HUD resources draw on top of the vanilla HUD
        // elements.
        event.registerAboveAll("hud_resources", ClientForgeEvents::renderHudResources);
    }
}

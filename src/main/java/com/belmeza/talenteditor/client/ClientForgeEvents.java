package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.PlayerTalentState;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only Forge-bus subscriber: the key mappings, the client tick, the logout clean-up and the
 * nameplate. The HUD resource overlay drawn here is registered in ClientModEvents.
 */
@Mod.EventBusSubscriber(modid = TalentEditorMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Key presses only count with a player to send the request for.
        if (minecraft.f_91074_ != null) {
            while (ClientModEvents.OPEN_EDITOR.m_90859_()) EditorNetwork.requestOpen();
            while (ClientModEvents.OPEN_TALENT_BOOK.m_90859_()) EditorNetwork.requestTalentBook();
        }
        SynthesisSoundPlayback.tick(minecraft);
        ClientCreativeItems.refreshIfNeeded();
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientCreativeItems.clear();
        ClientVisualState.clear();
        EditorDefinitionScreen.clearPending();
    }

    @SubscribeEvent
    public static void renderNameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof Player player && ClientVisualState.get(player.m_20148_()).hideNameplate()) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * One line per HUD resource, in order: its name, value and maximum in its colour, over a bar
     * filled to the value. A full resource is left out unless showWhenFull.
     */
    static void renderHudResources(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        PlayerTalentState state = ClientEditorState.playerTalentState();
        if (state == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        int y = 4;
        for (PlayerTalentState.HudResourceView resource : state.hudResources().stream()
                .sorted(Comparator.comparingInt(PlayerTalentState.HudResourceView::order)).toList()) {
            if (!resource.showWhenFull() && resource.value() >= resource.maximum()) continue;
            int color = 0xFF000000 | resource.color();
            graphics.m_280614_(minecraft.f_91062_, resource.name().component(resource.color())
                    .m_130946_(" " + number(resource.value()) + " / " + number(resource.maximum())), 4, y, color, true);
            double filled = Math.max(0.0D, Math.min(1.0D, resource.value() / resource.maximum()));
            graphics.m_280509_(4, y + 10, 84, y + 13, 0x80000000);
            graphics.m_280509_(4, y + 10, 4 + (int) Math.round(80 * filled), y + 13, color);
            y += 16;
        }
    }

    private static String number(double value) {
        // Whole numbers print without decimals, others with one.
        return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }
}

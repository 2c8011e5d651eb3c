// Stand-in for Forge's ForgeGui: the HUD Forge puts in Minecraft's place, drawing the registered overlays above the vanilla HUD.
package net.minecraftforge.client.gui.overlay;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ForgeGui extends Gui {
    private final Minecraft minecraft;
    /** The overlays by id, in drawing order. */
    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

    /** The mods add their overlays in RegisterGuiOverlaysEvent on the mod bus. */
    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
        this.minecraft = minecraft;
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterGuiOverlaysEvent(overlays));
    }

    /** render: the vanilla HUD, then each registered overlay at the window's GUI-scaled size. */
    @Override
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        super.m_280421_(graphics, partialTick);
        renderOverlays(graphics, partialTick);
    }

    /** The registered overlays alone (stand-in plumbing: the launcher reports what they draw). */
    public void renderOverlays(GuiGraphics graphics, float partialTick) {
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        overlays.values().forEach(overlay -> overlay.render(this, graphics, partialTick, width, height));
    }
}

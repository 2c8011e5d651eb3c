// Stand-in for Minecraft's AbstractWidget: a rectangle with a message that can be shown, enabled, hovered, focused and clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    private static final ResourceLocation UI_BUTTON_CLICK = new ResourceLocation("minecraft", "ui.button.click");

    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    private boolean isHovered;
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    /** alpha */
    protected float f_93625_ = 1.0F;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** render: notes the hover, draws the widget and, while hovered, its tooltip. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) {
            // The tooltip is drawn at once at the mouse while hovered, where Minecraft waits out
            // its tooltip delay, also shows it for keyboard focus, and hands it to the screen to
            // draw after everything else.
            graphics.m_280557_(Minecraft.m_91087_().f_91062_, tooltip.message(), mouseX, mouseY);
        }
    }

    /** renderWidget */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** getX */
    public int m_252754_() {
        return x;
    }

    /** getY */
    public int m_252907_() {
        return y;
    }

    /** setX */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** setY */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** getWidth */
    public int m_5711_() {
        return f_93618_;
    }

    /** getHeight */
    public int m_93694_() {
        return f_93619_;
    }

    /** setWidth */
    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    /** isHoveredOrFocused */
    public boolean m_198029_() {
        return isHovered || focused;
    }

    /** setAlpha */
    public void m_93650_(float alpha) {
        this.f_93625_ = alpha;
    }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** renderScrollingString: the message centred between the margins, or from the left margin when it is too wide. */
    protected void m_280372_(GuiGraphics graphics, Font font, int margin, int color) {
        int left = x + margin;
        int right = x + f_93618_ - margin;
        int textY = (y + y + f_93619_ - 9) / 2 + 1;
        if (font.m_92852_(message) > right - left) {
            // A message that is too wide is drawn once from the left margin and not clipped, where
            // Minecraft scrolls it back and forth inside the margins.
            graphics.m_280614_(font, message, left, textY, color, true);
        } else {
            graphics.m_280653_(font, message, (left + right) / 2, textY, color);
        }
    }

    /** playDownSound: the UI click. */
    public void m_7435_(SoundManager soundManager) {
        soundManager.m_120367_(new SimpleSoundInstance(UI_BUTTON_CLICK, SoundSource.MASTER, 0.25F, 1.0F,
                RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true));
    }

    /** onClick */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** onDrag */
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    /** isValidClickButton: the left button. */
    protected boolean m_7972_(int button) {
        return button == 0;
    }

    /** clicked: active, visible and under the mouse. */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** mouseClicked: a left click on the widget plays the click sound and runs onClick. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || !m_7972_(button) || !m_93680_(mouseX, mouseY)) {
            return false;
        }
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5716_(mouseX, mouseY);
        return true;
    }

    /** mouseDragged */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!m_7972_(button)) {
            return false;
        }
        m_7212_(mouseX, mouseY, dragX, dragY);
        return true;
    }

    /** isMouseOver */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** setFocused */
    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    /** isFocused */
    @Override
    public boolean m_93696_() {
        return focused;
    }
}

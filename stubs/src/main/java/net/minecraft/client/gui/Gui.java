// Stand-in for Minecraft's Gui (the HUD): chat, the action-bar message and titles, counted in gui ticks and drawn as text.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private int tickCount;
    private Component overlayMessageString;
    private int overlayMessageTime;
    private Component title;
    private Component subtitle;
    private int titleTime;
    private int titleFadeInTime = 10;
    private int titleStayTime = 70;
    private int titleFadeOutTime = 20;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    /** getChat */
    public ChatComponent m_93076_() {
        return chat;
    }

    /** getGuiTicks */
    public int m_93079_() {
        return tickCount;
    }

    /** setOverlayMessage: the action-bar line, shown for 60 ticks. */
    public void m_93063_(Component message, boolean animateColor) {
        overlayMessageString = message;
        overlayMessageTime = 60;
    }

    /** setTitle: shown for the fade-in, stay and fade-out ticks. */
    public void m_168711_(Component title) {
        this.title = title;
        titleTime = titleFadeInTime + titleStayTime + titleFadeOutTime;
    }

    /** setSubtitle: shown under the current title. */
    public void m_168713_(Component subtitle) {
        this.subtitle = subtitle;
    }

    /** setTimes: negative values keep the current time; a title on screen restarts with the new ones. */
    public void m_168684_(int fadeIn, int stay, int fadeOut) {
        if (fadeIn >= 0) {
            titleFadeInTime = fadeIn;
        }
        if (stay >= 0) {
            titleStayTime = stay;
        }
        if (fadeOut >= 0) {
            titleFadeOutTime = fadeOut;
        }
        if (titleTime > 0) {
            titleTime = titleFadeInTime + titleStayTime + titleFadeOutTime;
        }
    }

    /** tick: counts gui ticks down for the action bar and the title. */
    public void m_193832_(boolean paused) {
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
        if (titleTime > 0 && --titleTime == 0) {
            title = null;
            subtitle = null;
        }
        tickCount++;
    }

    /** render: the title and subtitle, the action bar and the chat lines still visible. */
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        Font font = minecraft.f_91062_;
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        if (title != null && titleTime > 0) {
            graphics.m_280653_(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
            if (subtitle != null) {
                graphics.m_280653_(font, subtitle, width / 2, height / 2, 0xFFFFFFFF);
            }
        }
        if (overlayMessageString != null && overlayMessageTime > 0) {
            graphics.m_280653_(font, overlayMessageString, width / 2, height - 68, 0xFFFFFFFF);
        }
        chat.m_280165_(graphics, tickCount, 0, 0);
    }
}

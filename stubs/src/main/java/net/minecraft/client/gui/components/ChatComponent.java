// Stand-in for Minecraft's ChatComponent: the chat lines the client received, drawn for 200 ticks after they arrive.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatComponent.class);
    /** Ticks a line stays on the HUD once added. */
    private static final int VISIBLE_TICKS = 200;
    /** What the mods' mixins do to the added time of a line (the stand-in applies no mixins; see modifyAddedTime). */
    private static IntUnaryOperator addedTimeModifier = IntUnaryOperator.identity();

    private final Minecraft minecraft;
    private final List<GuiMessage> messages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * addMessage: stamps the line with the current gui tick, as modified where a mixin modifies the
     * added time of the real addMessage, and logs it as the real client does.
     */
    public void m_93785_(Component message) {
        LOGGER.info("[CHAT] {}", message.getString());
        messages.add(new GuiMessage(addedTimeModifier.applyAsInt(minecraft.f_91065_.m_93079_()), message));
    }

    /**
     * Applies, after those before it, a mixin's change to the added time of the lines (stand-in
     * plumbing: the launcher sets here what a mod's mixin config declares for addMessage).
     */
    public static void modifyAddedTime(IntUnaryOperator modifier) {
        addedTimeModifier = addedTimeModifier.andThen(modifier);
    }

    /** render: the lines still within their visible ticks, oldest at the top. */
    public void m_280165_(GuiGraphics graphics, int tickCount, int mouseX, int mouseY) {
        for (GuiMessage message : messages) {
            if (tickCount - message.addedTime() < VISIBLE_TICKS) {
                graphics.m_280614_(minecraft.f_91062_, message.content(), 4, 0, 0xFFFFFFFF, true);
            }
        }
    }
}

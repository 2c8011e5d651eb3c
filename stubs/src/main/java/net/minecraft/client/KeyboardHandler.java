// Stand-in for Minecraft's KeyboardHandler: turns key and character input into screen events and key-mapping presses, and holds the clipboard text set.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
    private final Minecraft minecraft;
    /** Key codes pressed and not yet released (the stand-in has no window to ask). */
    private final Set<Integer> heldKeys = new HashSet<>();
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * keyPress: action 1 is a press, 2 a repeat, 0 a release (GLFW). An open screen gets presses
     * first; with no screen open a press clicks the key mappings bound to the key.
     */
    public void m_90893_(long window, int keyCode, int scanCode, int action, int modifiers) {
        if (action == 0) {
            heldKeys.remove(keyCode);
        } else {
            heldKeys.add(keyCode);
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null && action != 0 && screen.m_7933_(keyCode, scanCode, modifiers)) {
            return;
        }
        if (action != 0 && minecraft.f_91080_ == null) {
            KeyMapping.m_90835_(InputConstants.Type.KEYSYM.m_84895_(keyCode));
        }
    }

    /** charTyped: the typed code point goes to the open screen, as one or two chars. */
    public void m_90889_(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            return;
        }
        for (char c : Character.toChars(codePoint)) {
            screen.m_5534_(c, modifiers);
        }
    }

    /** Whether the key is held down now (stand-in plumbing for Screen.hasControlDown/hasShiftDown). */
    public boolean isKeyDown(int keyCode) {
        return heldKeys.contains(keyCode);
    }

    /** setClipboard */
    public void m_90911_(String text) {
        clipboard = text;
    }
}

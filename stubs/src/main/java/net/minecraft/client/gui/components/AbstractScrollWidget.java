// Stand-in for Minecraft's AbstractScrollWidget: a widget whose contents can be taller than its box.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractScrollWidget extends AbstractWidget {
    public AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
}

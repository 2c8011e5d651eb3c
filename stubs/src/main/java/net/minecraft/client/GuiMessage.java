// Stand-in for Minecraft's GuiMessage: one chat line and the gui tick it was added at.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public record GuiMessage(int addedTime, Component content) {
}

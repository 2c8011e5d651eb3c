// Stand-in for Minecraft's NarratableEntry: marks an element the narrator could read (the stand-in narrates nothing).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}

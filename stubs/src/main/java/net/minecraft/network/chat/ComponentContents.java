// Stand-in for Minecraft's ComponentContents: a component's own text (literal or translated), without its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents (stand-in plumbing; the game visits them instead). */
    String text();
}

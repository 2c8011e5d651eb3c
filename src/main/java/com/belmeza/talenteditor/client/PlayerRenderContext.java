package com.belmeza.talenteditor.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.entity.player.Player;

/**
 * Per-thread stack of the players currently being rendered.
 *
 * A stack keeps nested player renders independent of each other.
 */
public final class PlayerRenderContext {
    private static final ThreadLocal<Deque<Frame>> STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    private PlayerRenderContext() {}

    public static void push(Player player, boolean scaled) {
        STACK.get().push(new Frame(player, scaled));
    }

    /**
     * Returns null when nothing was pushed. Each pop must pair with a push. The ThreadLocal is
     * removed once empty, so idle threads keep no deque.
     */
    public static Frame pop() {
        Deque<Frame> stack = STACK.get();
        Frame frame = stack.poll();
        if (stack.isEmpty()) STACK.remove();
        return frame;
    }

    /**
     * Null when no player render is in progress on this thread.
     */
    public static Player current() {
        Frame frame = STACK.get().peek();
        return frame == null ? null : frame.player();
    }

    public record Frame(Player player, boolean scaled) {}
}

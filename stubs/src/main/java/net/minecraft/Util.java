// Stand-in for Minecraft's Util: the monotonic clock and the background worker pool.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread worker = new Thread(task, "Worker-Main");
        worker.setDaemon(true);
        return worker;
    });

    /** getMillis: monotonic milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** backgroundExecutor: daemon worker threads for off-thread jobs. */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }
}

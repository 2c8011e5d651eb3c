// Stand-in for Minecraft's Util: the monotonic clock, the background worker pool and registry-made description ids.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.resources.ResourceLocation;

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

    /** makeDescriptionId: type.namespace.path (a path's '/' as '.') of a registry id, type.unregistered_sadface of none. */
    public static String m_137492_(String type, ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
}

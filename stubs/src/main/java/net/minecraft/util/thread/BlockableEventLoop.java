// Stand-in for Minecraft's BlockableEventLoop: the task queue of the thread that made it (the client and the server).
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop implements Executor {
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    /** execute: runs the task now on the loop's thread, otherwise queues it for runAllTasks. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            pendingRunnables.add(task);
        }
    }

    /** Runs the queued tasks (stand-in plumbing; the game drains them between frames and ticks). */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            task.run();
        }
    }
}

// Stand-in for Forge's IEventBus: listeners by event type, registered handler objects/classes, and post.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type its lambda or method reference takes, at NORMAL priority. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers the @SubscribeEvent methods of a class (static methods) or of an object (instance methods). */
    void register(Object target);

    /** Runs the listeners whose event type matches, by priority; returns whether the event ended canceled. */
    boolean post(Event event);
}

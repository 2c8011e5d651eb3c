// Stand-in for Forge's ClientPlayerNetworkEvent: events of the client's player joining and leaving a server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** Fired when the client's player logs out, before the level is dropped. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}

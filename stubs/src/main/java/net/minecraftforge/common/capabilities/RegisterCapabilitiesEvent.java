// Stand-in for Forge's RegisterCapabilitiesEvent: mod-bus step where mods register their capability types.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public final class RegisterCapabilitiesEvent extends Event {
    /** The capability of the type is the one CapabilityManager hands out for its name. */
    public <T> void register(Class<T> type) {
        CapabilityManager.get(type.getName());
    }
}

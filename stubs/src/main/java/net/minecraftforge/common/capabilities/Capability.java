// Stand-in for Forge's Capability: the one handle per capability type, obtained from CapabilityManager.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;
    private boolean registered;

    Capability(String name) {
        this.name = name;
    }

    /** The capability type's class name. */
    public String getName() {
        return name;
    }

    /** Whether RegisterCapabilitiesEvent.register was called for this type. */
    public boolean isRegistered() {
        return registered;
    }

    void markRegistered() {
        registered = true;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}

// Stand-in for Minecraft's RenderStateShard: a named piece of render state (nothing is set up, as nothing is drawn).
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    protected final String name;

    public RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for Forge's IModInfo: what ModList tells about one loaded mod.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();
}

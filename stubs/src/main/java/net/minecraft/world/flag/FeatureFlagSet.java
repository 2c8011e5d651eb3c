// Stand-in for Minecraft's FeatureFlagSet: the experimental features enabled; the stand-in has none, so all sets are equal.
package net.minecraft.world.flag;

public class FeatureFlagSet {
    @Override
    public boolean equals(Object other) {
        return other instanceof FeatureFlagSet;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}

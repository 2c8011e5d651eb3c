// Stand-in for Minecraft's CreativeModeTabs: rebuilds the vanilla tabs when the parameters change (the stand-in has no vanilla tabs).
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
    private static CreativeModeTab.ItemDisplayParameters cachedParameters;

    private CreativeModeTabs() {
    }

    /** tryRebuildTabContents: true when the parameters changed since the last build (and the tabs were rebuilt). */
    public static boolean m_269226_(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
        if (cachedParameters != null && !cachedParameters.needsUpdate(enabledFeatures, hasPermissions, holders)) {
            return false;
        }
        cachedParameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        return true;
    }
}

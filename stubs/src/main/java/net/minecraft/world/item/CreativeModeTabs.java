// Stand-in for Minecraft's CreativeModeTabs: rebuilds every registered tab (the stand-in has no vanilla ones) when the parameters change.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraftforge.registries.ForgeRegistry;

public class CreativeModeTabs {
    private static CreativeModeTab.ItemDisplayParameters cachedParameters;

    /** tryRebuildTabContents: true when the parameters changed since the last build (and the tabs were rebuilt). */
    public static boolean m_269226_(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
        if (cachedParameters != null && !cachedParameters.needsUpdate(enabledFeatures, hasPermissions, holders)) {
            return false;
        }
        cachedParameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        ForgeRegistry.get(Registries.f_279569_).getValues().forEach(tab -> tab.m_269498_(cachedParameters));
        return true;
    }
}

// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab - its title, icon and the items its generator (and Forge's event) lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistry;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final CreativeModeTab.DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = List.of();

    private CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator,
            CreativeModeTab.DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    /** Forge: a builder for a tab. */
    public static CreativeModeTab.Builder builder() {
        return new CreativeModeTab.Builder();
    }

    /**
     * buildContents: lists the tab's items again through its generator, then those mods add in Forge's
     * BuildCreativeModeTabContentsEvent (posted on the mod bus with the tab's registry key).
     */
    public void m_269498_(CreativeModeTab.ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.m_257865_(parameters, items::add);
        ResourceLocation id = ForgeRegistry.get(Registries.f_279569_).getKey(this);
        if (id != null) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(ResourceKey.m_135785_(Registries.f_279569_, id));
            FMLJavaModLoadingContext.get().getModEventBus().post(event);
            items.addAll(event.getEntries());
        }
        displayItems = List.copyOf(items);
    }

    /** getDisplayItems: the items listed by the last buildContents. */
    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private CreativeModeTab.DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        /** title. */
        public CreativeModeTab.Builder m_257941_(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        /** icon. */
        public CreativeModeTab.Builder m_257737_(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        /** displayItems. */
        public CreativeModeTab.Builder m_257501_(CreativeModeTab.DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        /** build. */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator);
        }
    }

    /** Lists a tab's items. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept. */
        void m_257865_(CreativeModeTab.ItemDisplayParameters parameters, CreativeModeTab.Output output);
    }

    /** What a tab's items may depend on: enabled features, operator permissions, registries. */
    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions,
            HolderLookup.Provider holders) {
        /** needsUpdate: whether tabs built with these parameters are out of date for the given ones. */
        public boolean needsUpdate(FeatureFlagSet features, boolean permissions, HolderLookup.Provider lookup) {
            return !enabledFeatures.equals(features) || hasPermissions != permissions || holders != lookup;
        }
    }

    /** Where a generator puts the tab's stacks. */
    @FunctionalInterface
    public interface Output {
        /** accept. */
        void m_246342_(ItemStack stack);
    }
}

// Stand-in for Forge's LootModifierManager (with ForgeHooks.modifyLoot): the global loot modifiers of the data packs, applied to every loot roll.
package net.minecraftforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LootModifierManager implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(LootModifierManager.class);
    private static final ResourceLocation INDEX = new ResourceLocation("forge", "loot_modifiers/global_loot_modifiers.json");
    /** The modifiers of the last data load (Forge keeps the manager in ForgeInternalHandler). */
    private static List<IGlobalLootModifier> active = List.of();

    /**
     * Reads forge:loot_modifiers/global_loot_modifiers.json of every pack, lowest first ("replace" drops the entries
     * before it), then each listed <namespace>:loot_modifiers/<path>.json, decoded by the codec its "type" names in
     * the global loot modifier serializers registry; a modifier that fails to load is logged and left out.
     */
    @Override
    public void reload(ResourceManager resources) {
        List<ResourceLocation> entries = new ArrayList<>();
        for (Resource resource : resources.m_213829_(INDEX)) {
            try (Reader reader = resource.m_215508_()) {
                JsonObject index = JsonParser.parseReader(reader).getAsJsonObject();
                if (index.has("replace") && index.get("replace").getAsBoolean()) {
                    entries.clear();
                }
                for (JsonElement entry : index.getAsJsonArray("entries")) {
                    ResourceLocation id = new ResourceLocation(entry.getAsString());
                    entries.remove(id);
                    entries.add(id);
                }
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("Couldn't read global loot modifier list from {}", resource.m_215506_(), failure);
            }
        }
        List<IGlobalLootModifier> modifiers = new ArrayList<>();
        for (ResourceLocation id : entries) {
            ResourceLocation file = new ResourceLocation(id.m_135827_(), "loot_modifiers/" + id.m_135815_() + ".json");
            Optional<Resource> resource = resources.m_213713_(file);
            if (resource.isEmpty()) {
                LOGGER.error("Couldn't find loot modifier {}", id);
                continue;
            }
            try (Reader reader = resource.get().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Codec<? extends IGlobalLootModifier> codec = ForgeRegistry.get(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                        .getValue(new ResourceLocation(json.get("type").getAsString()));
                if (codec == null) {
                    LOGGER.error("Unknown loot modifier type {} in {}", json.get("type"), id);
                    continue;
                }
                modifiers.add(codec.parse(json));
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("Couldn't parse loot modifier {}", id, failure);
            }
        }
        active = List.copyOf(modifiers);
    }

    /** Forge's ForgeHooks.modifyLoot: the generated loot after every active global loot modifier. */
    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (IGlobalLootModifier modifier : active) {
            generatedLoot = modifier.apply(generatedLoot, context);
        }
        return generatedLoot;
    }
}

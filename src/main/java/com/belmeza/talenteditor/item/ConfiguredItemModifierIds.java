/*
 * Derives attribute modifier UUIDs from an item id and a modifier key.
 */
package com.belmeza.talenteditor.item;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class ConfiguredItemModifierIds {
    private ConfiguredItemModifierIds() {
    }

    public static UUID create(ResourceLocation item, String modifierKey) {
        String seed = "talent_editor|configured_item|" + item + "|" + modifierKey;
        // This is a name-based UUID of the seed, so the same item and key always give the same
        // UUID, including after a restart.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }
}

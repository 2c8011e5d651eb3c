/*
 * Immutable snapshot of one attribute's id, text key, default, optional bounds and flags, built by
 * AttributeCatalog.
 */
package com.belmeza.talenteditor.catalog;

import net.minecraft.resources.ResourceLocation;

public record AttributeDescriptor(ResourceLocation id, String descriptionId,
                                  double defaultValue, Double minValue, Double maxValue, boolean clientSyncable,
                                  boolean attachedToTarget) {
}

/*
 * Immutable lookup from action type id to decoder, filled once through a Builder that rejects
 * duplicate ids and keeps registration order.
 */
package com.belmeza.talenteditor.compile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ActionTypeRegistry {
    private final Map<ResourceLocation, ActionDecoder> decoders;

    private ActionTypeRegistry(Map<ResourceLocation, ActionDecoder> decoders) {
        // Copying the builder's map means later register calls on the same builder do not change a
        // registry already built; the LinkedHashMap keeps registration order.
        this.decoders = Collections.unmodifiableMap(new LinkedHashMap<>(decoders));
    }

    /**
     * Returns null for an id that was never registered.
     */
    public ActionDecoder get(ResourceLocation id) {
        return decoders.get(id);
    }

    /**
     * The returned map cannot be modified and iterates in registration order.
     */
    public Map<ResourceLocation, ActionDecoder> entries() {
        return decoders;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final LinkedHashMap<ResourceLocation, ActionDecoder> decoders = new LinkedHashMap<>();

        public Builder register(ActionDecoder decoder) {
            // putIfAbsent keeps the first decoder for an id, so a second registration of that id
            // throws instead of replacing it.
            ActionDecoder previous = decoders.putIfAbsent(decoder.id(), decoder);
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate action type: " + decoder.id());
            }
            return this;
        }

        public ActionTypeRegistry build() {
            return new ActionTypeRegistry(decoders);
        }
    }
}

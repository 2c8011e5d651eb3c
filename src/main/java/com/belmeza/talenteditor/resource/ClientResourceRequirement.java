package com.belmeza.talenteditor.resource;

import net.minecraft.resources.ResourceLocation;

/**
 * One client-side resource a snapshot needs: a texture path or a sound event id.
 */
public record ClientResourceRequirement(Kind kind, ResourceLocation id) {
    /**
     * Sent over the network by ordinal and used as the primary sort key, so the order must stay
     * the same on client and server.
     */
    public enum Kind {
        TEXTURE,
        SOUND
    }
}

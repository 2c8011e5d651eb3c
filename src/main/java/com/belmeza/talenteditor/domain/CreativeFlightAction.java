/*
 * An action with no parameters that identifies itself by the type ID
 * talent_editor:creative_flight.
 */
package com.belmeza.talenteditor.domain;

import net.minecraft.resources.ResourceLocation;

public record CreativeFlightAction() implements CompiledAction {
    public static final ResourceLocation TYPE =
            new ResourceLocation("talent_editor", "creative_flight");

    @Override
    public ResourceLocation type() {
        return TYPE;
    }
}
